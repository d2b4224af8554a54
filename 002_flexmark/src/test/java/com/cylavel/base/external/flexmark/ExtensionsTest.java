/*
 * Renders Markdown with the project's flexmark extensions and compares the HTML exactly, once for
 * each extension alone and once for both together.
 */
package com.cylavel.base.external.flexmark;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.misc.Extension;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class ExtensionsTest {
    private static String render(String markdown, Extension... extensions) {
        Parser parser = Parser.builder().build();
        // The extensions go only to the renderer and the parser is built plain, so they act on the
        // output.
        HtmlRenderer renderer = HtmlRenderer.builder().extensions(Arrays.asList(extensions)).build();
        return renderer.render(parser.parse(markdown));
    }

    @Test
    public void emphasisRendersAsBoldAndItalic() {
        assertEquals("<p><b>a</b> and <i>b</i></p>\n", render("**a** and *b*", BoldItalicExtension.create()));
    }

    @Test
    public void textIsEscapedOnceAsHtml4Entities() {
        // The é becomes a named HTML 4 entity, and the & is escaped once, not twice.
        assertEquals("<p>caf&eacute; &lt; &amp;</p>\n", render("café < &", HtmlEntityExtension.create()));
    }

    @Test
    public void bothExtensionsTogether() {
        assertEquals("<p><b>&eacute;</b> <i>&lt;x</i></p>\n",
                render("**é** *<x*", BoldItalicExtension.create(), HtmlEntityExtension.create()));
    }
}
