// Stand-in module ln.application.
module ln.application {
    exports ln.application;
    exports ln.application.cache;
}
