package android.databinding;

/**
 * The app's binding component, as the data-binding compiler makes it: the app has no binding
 * adapters of its own that need an instance, so it asks for none.
 */
public interface DataBindingComponent {
}
