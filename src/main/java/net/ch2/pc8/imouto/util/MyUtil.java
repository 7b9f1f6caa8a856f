/*
 * Lists a package's classes by finding its folder on the class path and reading the file names
 * there. Each .class name is loaded with Class.forName, which also initializes the class.
 */
package net.ch2.pc8.imouto.util;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class MyUtil {

    /**
     * The classes of the package, from its folder of compiled classes, in file name order.
     */
    public static Class<?>[] listPackageContents(String packageName){
        ArrayList<Class<?>> classes = new ArrayList<Class<?>>();
        URL url = MyUtil.class.getClassLoader().getResource(packageName.replace('.', '/'));
        try{
            File[] files = new File(url.toURI()).listFiles();
            Arrays.sort(files);
            for(File file : files){
                String name = file.getName();
                if(name.endsWith(".class")){ //$NON-NLS-1$
                    // Cutting the six characters of .class turns Dummy.class into the package name
                    // plus .Dummy. Nested class files such as A$1.class are loaded too.
                    classes.add(Class.forName(new StringBuilder(packageName).append(".").append(name, 0, name.length() - 6).toString())); //$NON-NLS-1$
                }
            }
        }catch(URISyntaxException use){
            use.printStackTrace();
        }catch(ClassNotFoundException cnfe){
            cnfe.printStackTrace();
        }
        return classes.toArray(new Class<?>[0]);
    }
}
