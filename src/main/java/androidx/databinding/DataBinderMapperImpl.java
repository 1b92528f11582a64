/*
 * Registers the app's generated mapper as the only one, so every layout lookup made through
 * DataBindingUtil is answered there.
 */
package androidx.databinding;

/**
 * DataBindingUtil creates "new androidx.databinding.DataBinderMapperImpl()"; the data binding
 * compiler writes this class per app and the runtime AAR leaves it out. It hands every layout on
 * to the app's own mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.jalnefen.mobile.pguidea.DataBinderMapperImpl());
    }
}
