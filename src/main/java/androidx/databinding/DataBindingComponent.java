package androidx.databinding;

/**
 * Written by the data binding compiler in a normal build (empty when the app has no
 * instance @BindingAdapter methods); databinding-runtime is compiled against it but does not
 * ship it.
 */
public interface DataBindingComponent {
}
