package app;

/** Data-binding variable ids, as PlaceItemBindingImpl uses them. */
public class BR {
    public static final int _all = 0;

    public static final int distance = 2;

    public static final int listener = 6;

    public static final int place = 4;
}
