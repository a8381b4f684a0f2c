// Stand-in: a text value.
package ln.base_data.text;

public class Text {

    private final String text;

    protected Text(final String text) {
        this.text = text;
    }

    public static Text valueOf(final String text) {
        return new Text(text);
    }

    @Override
    public String toString() {
        return text;
    }
}
