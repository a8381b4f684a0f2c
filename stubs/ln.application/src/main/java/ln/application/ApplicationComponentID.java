// Stand-in: identifies an application component by its class.
package ln.application;

public record ApplicationComponentID(Class<?> applicationComponentClass) {

    public static ApplicationComponentID createWithApplicationComponentClass(final Class<?> applicationComponentClass) {
        return new ApplicationComponentID(applicationComponentClass);
    }
}
