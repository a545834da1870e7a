package androidx.databinding;

/**
 * The component interface that data binding generates for an app: it would hand out the instance
 * binding adapters of the app's layouts. place_item uses only static adapters, so it has none.
 */
public interface DataBindingComponent {
}
