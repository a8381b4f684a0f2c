// Stand-in module ln.base_log.
module ln.base_log {
    requires transitive ln.base_data;
    exports ln.base_log;
}
