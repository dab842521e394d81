/*
 * Prints objects to standard output for debugging, by reading their fields through reflection, and
 * offers a println that only prints when Config.DEBUG is set.
 */
package com.talbeno.daniujia.utils;

import com.talbeno.daniujia.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PrintUtils {
    /**
     * 打印任意的obj
     * @param obj
     */
    public static void printObj(Object obj){
        Class<?> clazz = obj.getClass();
        // getDeclaredFields returns only the fields declared in the object's own class, not
        // inherited ones. setAccessible lets private values be read.
        Field[] fields = clazz.getDeclaredFields();
        System.out.print("["+obj.getClass().getName() + "\t");
        try {
            for (Field f : fields) {
                f.setAccessible(true);
                System.out.print(f.getName() + ":" + f.get(obj) + "  ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("]");
    }

    /**
     * 通过getter打印obj的各字段
     */
    public static void obj2String(Object obj){
        Class<?> clazz = obj.getClass();
        Field[] fields = clazz.getDeclaredFields();
        System.out.print("["+obj.getClass().getName());
        try{
            for(Field f:fields){
                // Builds a public getter name from each field. For example, "name" becomes
                // "getName". A field with no such getter throws, which stops the remaining fields
                // from printing.
                Method m = clazz.getMethod("get" + getMethodName(f.getName()));
                Object result = m.invoke(obj);
                if(result != null)
                    System.out.print(f.getName() + "=" + result.toString() + "," );
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private static String getMethodName(String fieldName) throws Exception{
        byte[] items = fieldName.getBytes();
        // Shifts the first byte by the ASCII case offset. For example, 'n' (110) − 97 + 65 = 78,
        // which is 'N'.
        items[0] = (byte) ((char) items[0]-'a'+ 'A');
        return new String(items);
    }

    public static void println(String info){
        if (Config.DEBUG) System.out.println(info);
    }
}
