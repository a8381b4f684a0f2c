// Stand-in: the key of a model, compared by its text.
package ln.imdb.string;

public record ModelKey(String key) {

    @Override
    public String toString() {
        return key;
    }
}
