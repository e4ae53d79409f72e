// Stand-in for Forge's ObfuscationReflectionHelper: only the members this project calls.
package net.minecraftforge.fml.util;

import java.lang.reflect.Field;

/** Plain reflection by the given (SRG) name, walking superclasses. */
public class ObfuscationReflectionHelper {
    private ObfuscationReflectionHelper() {
    }

    @SuppressWarnings("unchecked")
    public static <T, E> T getPrivateValue(Class<? super E> classToAccess, E instance, String fieldName) {
        try {
            return (T) findField(classToAccess, fieldName).get(instance);
        } catch (IllegalAccessException e) {
            throw new UnableToAccessFieldException(e);
        }
    }

    /**
     * The name is used as given, without remapping, and superclasses are searched too, whereas
     * Forge remaps the SRG name and looks only in the given class.
     */
    public static <T> Field findField(Class<? super T> clazz, String fieldName) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                // try the superclass
            }
        }
        throw new UnableToFindFieldException(new NoSuchFieldException(fieldName + " in " + clazz.getName()));
    }

    public static class UnableToAccessFieldException extends RuntimeException {
        public UnableToAccessFieldException(Exception e) {
            super(e);
        }
    }

    public static class UnableToFindFieldException extends RuntimeException {
        public UnableToFindFieldException(Exception e) {
            super(e);
        }
    }
}
