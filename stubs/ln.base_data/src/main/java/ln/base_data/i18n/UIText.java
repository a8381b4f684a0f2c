// Stand-in: a text shown in the user interface, given in German.
package ln.base_data.i18n;

import ln.base_data.text.Text;

public class UIText extends Text {

    private UIText(final String text) {
        super(text);
    }

    public static UIText DE(final String germanText) {
        return new UIText(germanText);
    }
}
