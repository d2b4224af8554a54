/*
 * Makes flexmark's HTML renderer write strong emphasis as <b> and emphasis as <i>. The builder
 * calls extend, which registers a factory. The renderer calls that factory with its options, and
 * it builds a BoldItalicNodeRenderer whose two handlers each write an opening tag, then the node's
 * children, then the closing tag.
 */
package com.cylavel.base.external.flexmark;

import com.vladsch.flexmark.ast.Emphasis;
import com.vladsch.flexmark.ast.StrongEmphasis;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.html.HtmlWriter;
import com.vladsch.flexmark.html.renderer.NodeRenderer;
import com.vladsch.flexmark.html.renderer.NodeRendererContext;
import com.vladsch.flexmark.html.renderer.NodeRendererFactory;
import com.vladsch.flexmark.html.renderer.NodeRenderingHandler;
import com.vladsch.flexmark.util.data.DataHolder;
import com.vladsch.flexmark.util.data.MutableDataHolder;
import com.vladsch.flexmark.util.misc.Extension;

import java.util.HashSet;
import java.util.Set;

public class BoldItalicExtension implements HtmlRenderer.HtmlRendererExtension {
    static class BoldItalicNodeRenderer implements NodeRenderer {
        public static class Factory implements NodeRendererFactory {
            @Override
            public NodeRenderer apply(DataHolder options) {
                return new BoldItalicNodeRenderer();
            }
        }

        @Override
        public Set<NodeRenderingHandler<?>> getNodeRenderingHandlers() {
            Set<NodeRenderingHandler<?>> set = new HashSet<>();
            // Handlers are keyed by node class, so each StrongEmphasis node is routed to
            // renderStrong and each Emphasis node to renderEmphasis.
            set.add(new NodeRenderingHandler<>(StrongEmphasis.class, this::renderStrong));
            set.add(new NodeRenderingHandler<>(Emphasis.class, this::renderEmphasis));
            return set;
        }

        private void renderStrong(StrongEmphasis node, NodeRendererContext context, HtmlWriter html) {
            html.withAttr().tag("b");
            // Children are rendered between the tags so nested markup, such as a link inside bold
            // text, ends up inside the element.
            context.renderChildren(node);
            html.tag("/b");
        }

        private void renderEmphasis(Emphasis node, NodeRendererContext context, HtmlWriter html) {
            html.withAttr().tag("i");
            context.renderChildren(node);
            html.tag("/i");
        }
    }

    public static Extension create() {
        return new BoldItalicExtension();
    }

    /**
     * No options are added or changed; the extension relies entirely on its node renderer.
     */
    @Override
    public void rendererOptions(MutableDataHolder dataHolder) {

    }

    @Override
    public void extend(HtmlRenderer.Builder rendererBuilder, String rendererType) {
        // rendererType is not checked, so the factory is registered for whatever renderer type the
        // builder is building.
        rendererBuilder.nodeRendererFactory(new BoldItalicNodeRenderer.Factory());
    }
}
