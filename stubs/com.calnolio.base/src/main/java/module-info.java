// Stand-in module com.calnolio.base.
module com.calnolio.base {
    exports com.calnolio.base.misc;
}
