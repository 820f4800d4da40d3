package app.dalretor;

import java.lang.reflect.Field;

/** What the tests do the same way on the stand-in host, kept once here. */
public final class TestHost {
    private TestHost() {
    }

    /** Puts the state a licence granting (or withdrawing) these features would give, from the test itself. */
    public static void features(boolean granted, String... names) throws ReflectiveOperationException {
        for (String name : names) {
            Field field = Entitlements.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(Entitlements.INSTANCE, granted);
        }
    }
}
