/*
 * Escapes each text node through commons-text before it is written to the HTML output. extend
 * registers a factory, and the renderer asks that factory for an HtmlEntityTextNodeRenderer. That
 * renderer claims only Text nodes, so all other node types are left to other renderers. The
 * private constructor means instances come only from create().
 */
package com.cylavel.base.external.flexmark;

import com.vladsch.flexmark.ast.Text;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.html.HtmlWriter;
import com.vladsch.flexmark.html.renderer.NodeRenderer;
import com.vladsch.flexmark.html.renderer.NodeRendererContext;
import com.vladsch.flexmark.html.renderer.NodeRendererFactory;
import com.vladsch.flexmark.html.renderer.NodeRenderingHandler;
import com.vladsch.flexmark.util.data.DataHolder;
import com.vladsch.flexmark.util.data.MutableDataHolder;
import com.vladsch.flexmark.util.misc.Extension;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Renders plain text nodes as HTML 4 entity-escaped text, so "é" becomes "&eacute;" and "<"
 * becomes "&lt;".
 */
public class HtmlEntityExtension implements HtmlRenderer.HtmlRendererExtension {
    static class HtmlEntityTextNodeRenderer implements NodeRenderer {
        static class Factory implements NodeRendererFactory {
            @Override
            public NodeRenderer apply(DataHolder options) {
                return new HtmlEntityTextNodeRenderer();
            }
        }

        @Override
        public Set<NodeRenderingHandler<?>> getNodeRenderingHandlers() {
            // A single handler covers just Text; emphasis, links and other nodes never reach
            // renderText.
            return Collections.singleton(new NodeRenderingHandler<>(Text.class, this::renderText));
        }

        private void renderText(Text node, NodeRendererContext context, HtmlWriter html) {
            // The node's characters are taken as they appear in the parsed source, before any
            // escaping.
            String literal = node.getChars().toString();
            // Quotes and ampersands are escaped too, e.g. "a & b" becomes "a &amp; b".
            String escaped = StringEscapeUtils.escapeHtml4(literal);
            // Written raw because the text is already escaped; escaping it again would turn "&lt;"
            // into "&amp;lt;".
            html.raw(escaped);
        }
    }

    private HtmlEntityExtension() {}

    public static Extension create() {
        return new HtmlEntityExtension();
    }

    @Override
    public void rendererOptions(MutableDataHolder dataHolder) {

    }

    @Override
    public void extend(HtmlRenderer.Builder rendererBuilder, String rendererType) {
        // The factory is registered for every renderer type because rendererType is ignored.
        rendererBuilder.nodeRendererFactory(new HtmlEntityTextNodeRenderer.Factory());
    }
}
