/*
 * Answers two questions: whether an item stack counts as unbreakable, and whether a player may
 * change settings. Each question first goes to an optional override, which is loaded once by
 * reflection from this package. A null answer from the override means it has no opinion, and the
 * built-in fallback then decides. For unbreakability, the fallback looks for the unbreakable data
 * component by trying several method names on the stack and then on its component map. If that
 * fails, it reads an "Unbreakable" boolean from the stack's custom data tag. Without an override
 * answer, configuration is always denied.
 */
package in2bubble.allinone.veinminer.treefelle.compat;

import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class VersionCompat {

    /**
     * Resolved during class initialization, and null when the override class is absent, has no
     * public no-argument constructor, or does not implement VersionOverride.
     */
    private static final VersionOverride OVERRIDE = loadOverride();

    private VersionCompat() {
    }

    public static boolean isUnbreakableTool(ItemStack tool) {
        if (OVERRIDE != null) {
            Boolean override = OVERRIDE.isUnbreakableTool(tool);
            if (override != null) {
                return override;
            }
        }

        if (hasComponent(tool, DataComponents.UNBREAKABLE)) {
            return true;
        }

        // The custom-data route covers stacks that mark unbreakability with a tag flag rather than
        // a component; a missing component or copy failure yields false.
        Object customData = getComponent(tool, DataComponents.CUSTOM_DATA);
        Object customTag = copyCustomDataTag(customData);
        return customTag != null && readLegacyBoolean(customTag, "Unbreakable");
    }

    public static boolean canPlayerConfigure(MinecraftServer server, ServerPlayer player) {
        if (OVERRIDE != null) {
            Boolean override = OVERRIDE.canPlayerConfigure(server, player);
            if (override != null) {
                return override;
            }
        }
        return false;
    }

    private static VersionOverride loadOverride() {
        try {
            // The override must live in this same package under the fixed simple name
            // VersionCompatOverride.
            Class<?> loaded = Class.forName(VersionCompat.class.getPackageName() + ".VersionCompatOverride");
            Object instance = loaded.getConstructor().newInstance();
            return instance instanceof VersionOverride version ? version : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static boolean hasComponent(ItemStack tool, Object componentType) {
        Object result = invokeComponentMethod(tool, componentType, boolean.class,
                "has", "method_57826", "method_57832", "hasNonDefault");
        // Only a definite true short-circuits; a false or null result still falls through to
        // scanning the component map.
        if (result instanceof Boolean hasComponent && hasComponent) {
            return true;
        }

        return componentMapHas(tool, componentType);
    }

    private static Object getComponent(ItemStack tool, Object componentType) {
        return invokePreferredComponentMethod(tool, componentType, Object.class,
                "get", "method_57824", "method_58694");
    }

    private static Object invokeComponentMethod(ItemStack tool, Object componentType, Class<?> returnType, String... names) {
        Object result = invokePreferredComponentMethod(tool, componentType, returnType, names);
        if (result == null && returnType == boolean.class) {
            return null;
        }
        return result;
    }

    private static Object invokePreferredComponentMethod(ItemStack tool, Object componentType, Class<?> returnType, String... names) {
        // getMethod matches parameter types exactly against this runtime class, so a method
        // declared with an interface or supertype parameter is only found by the scan at the
        // fallback step.
        Class<?> componentClass = componentType.getClass();
        for (String name : names) {
            try {
                Method method = tool.getClass().getMethod(name, componentClass);
                Object value = method.invoke(tool, componentType);
                // A primitive result is returned boxed without a type check, and so is a null.
                // This means a null from an exact match ends the search over all remaining names.
                if (returnType.isPrimitive() || value == null || returnType.isInstance(value)) {
                    return value;
                }
            } catch (ReflectiveOperationException ignored) {
            }

            // When the exact lookup throws or yields a value of the wrong type, methods with the
            // same name are scanned instead; a null there moves on to the next name.
            Object result = invokeCompatibleComponentMethod(tool, componentType, returnType, name);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    private static Object invokeCompatibleComponentMethod(Object target, Object componentType, Class<?> returnType, String methodName) {
        Class<?> componentClass = componentType.getClass();
        for (Method method : target.getClass().getMethods()) {
            // A candidate must take exactly one parameter that accepts the component's class. If
            // an object is wanted, primitive-returning methods are skipped; if a primitive is
            // wanted, the return type must be that same primitive.
            if (!method.getName().equals(methodName)
                    || method.getParameterCount() != 1
                    || !method.getParameterTypes()[0].isAssignableFrom(componentClass)
                    || (!returnType.isPrimitive() && method.getReturnType().isPrimitive())
                    || (returnType.isPrimitive() && method.getReturnType() != returnType)) {
                continue;
            }

            try {
                Object value = method.invoke(target, componentType);
                if (returnType.isPrimitive() || value == null || returnType.isInstance(value)) {
                    return value;
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }

        return null;
    }

    private static boolean componentMapHas(ItemStack tool, Object componentType) {
        try {
            // Asks the component map's has first, then compares each key by identity or equals;
            // any reflective failure counts as absent.
            Object components = tool.getClass().getMethod("getComponents").invoke(tool);
            Object result = invokeCompatibleComponentMethod(components, componentType, boolean.class, "has");
            if (result instanceof Boolean hasComponent && hasComponent) {
                return true;
            }

            Object keys = components.getClass().getMethod("keySet").invoke(components);
            if (keys instanceof Iterable<?> keyIterable) {
                for (Object key : keyIterable) {
                    if (key == componentType || key.equals(componentType)) {
                        return true;
                    }
                }
            }
        } catch (ReflectiveOperationException ignored) {
        }

        return false;
    }

    private static Object copyCustomDataTag(Object customData) {
        if (customData == null) {
            return null;
        }

        try {
            return customData.getClass().getMethod("copyTag").invoke(customData);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static boolean readLegacyBoolean(Object tag, String key) {
        try {
            // getBoolean may return either a plain Boolean or an Optional; an empty Optional or
            // one holding a non-Boolean reads as false.
            Object result = tag.getClass().getMethod("getBoolean", String.class).invoke(tag, key);
            if (result instanceof Boolean value) {
                return value;
            }
            if (result instanceof Optional<?> optional) {
                return optional.filter(Boolean.class::isInstance).map(Boolean.class::cast).orElse(false);
            }
        } catch (ReflectiveOperationException ignored) {
        }

        return false;
    }

}
