// Stand-in module _vm.
module _vm {
    requires ln.base_data;
    exports com.calnolio.lisa.ui;
    exports com.calnolio.lisa.util;
    exports com.calnolio.lisa.util.filehandling;
    exports com.calnolio.lisa.widgets.dialogs.pleasewait;
}
