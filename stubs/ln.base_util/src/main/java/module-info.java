// Stand-in module ln.base_util.
module ln.base_util {
    requires com.calnolio.base;
    exports ln.base_util;
    exports ln.base_util.classloader;
}
