/*
 * Parses the text with a default flexmark Parser and renders it with an HtmlRenderer that carries
 * the project's two extensions.
 */
package com.cylavel.base.examples;

import com.cylavel.base.external.flexmark.BoldItalicExtension;
import com.cylavel.base.external.flexmark.HtmlEntityExtension;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Renders the Markdown given as arguments, or else read from standard input, to HTML.
 */
public class MarkdownExample {
    public static void main(String[] args) throws IOException {
        // Arguments are joined by single spaces into one line; with none, all of standard input is
        // read as UTF-8.
        String markdown = args.length > 0 ? String.join(" ", args)
                : new String(System.in.readAllBytes(), StandardCharsets.UTF_8);
        Parser parser = Parser.builder().build();
        HtmlRenderer renderer = HtmlRenderer.builder()
                .extensions(Arrays.asList(BoldItalicExtension.create(), HtmlEntityExtension.create()))
                .build();
        // Uses print, not println, so nothing is added after the rendered HTML.
        System.out.print(renderer.render(parser.parse(markdown)));
    }
}
