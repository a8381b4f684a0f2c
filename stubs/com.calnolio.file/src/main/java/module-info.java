// Stand-in module com.calnolio.file.
module com.calnolio.file {
    exports com.calnolio.file;
}
