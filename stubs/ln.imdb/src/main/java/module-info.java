// Stand-in module ln.imdb.
module ln.imdb {
    exports ln.imdb.string;
}
