package gclog.model.infotype;

/**
 * Information about the logged JVM from an INFO line ({@code INFO <type> <text>}, type the simple
 * name of a subclass in this package).
 */
public abstract class GCLAInfoType {

    /**
     * Reads the text of an INFO line.
     */
    protected abstract GCLAInfoType fromString(String info);

    /**
     * The info of the named type, read from the text.
     *
     * @throws IllegalArgumentException for an unknown type or a text it does not take
     */
    public static GCLAInfoType parse(String type, String info) {
        try {
            java.lang.reflect.Constructor<?> constructor = Class.forName(GCLAInfoType.class.getPackageName() + "." + type)
                    .asSubclass(GCLAInfoType.class).getDeclaredConstructor();
            constructor.setAccessible(true);
            return ((GCLAInfoType) constructor.newInstance()).fromString(info);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("unknown info type: " + type, e);
        }
    }
}
