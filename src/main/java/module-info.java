/**
 * Open module that exports only the customer program package; being open, every package allows
 * deep reflection at runtime.
 */
open module lib.program_base {
    requires com.calnolio.base;
    requires com.calnolio.file;
    requires ln.imdb;
    requires ln.base_util;
    requires ln.base_data;
    requires driver.container;
    requires ln.application;

    requires annotations;
    requires jdk.unsupported;
    requires ln.base_log;
    requires _vm;

    exports com.calnolio.sarah.base.customerprogram;
}
