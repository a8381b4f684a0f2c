// Stand-in module ln.base_data.
module ln.base_data {
    exports ln.base_data.i18n;
    exports ln.base_data.text;
}
