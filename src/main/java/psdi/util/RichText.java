/*
 * Converts user-entered values for display, either as filtered HTML or as plain text. cleanValue
 * uses the isHtml guess to send a value to one of two converters. cleanHtml copies markup while
 * removing script, object and embed elements, event-handler attributes and javascript URLs, and
 * gives linked anchors a _blank target. cleanText escapes text into HTML and turns URLs with known
 * schemes into links, while toPlainText goes the other way and renders HTML as indented, readable
 * text. cleanHtml and toPlainText are character-by-character scanners over the State enum that
 * share isJavascript, appendReplacement and the attribute sets the static initializer loads before
 * any call; apart from two test flags that override isHtml, calls share no mutable state.
 */
package psdi.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

public class RichText
{
    /**
     * Digit count of the largest char code, 65535, so 5. appendReference accepts a numeric
     * reference body of '#' plus at most this many characters: '#65535' and '#xFFFF' fit, and
     * longer bodies are written back unchanged.
     */
    private static final int MAX_CHARNUM_LENGTH = Integer.toString(Character.MAX_VALUE).length();
    /**
     * Tag name that toPlainText treats as a line break. A start tag adds a newline only when the
     * output is non-empty and does not already end in one, while an end tag always adds one.
     */
    public static final String BLOCK_NODE_FOR_ENTER = "div";

    /**
     * Entities written in place of special characters. The ampersand, quote and apostrophe forms
     * are used by appendReplacement and cleanText, the bracket forms by cleanText and addUrl, and
     * the non-breaking space by cleanText's space and tab handling and by isHtml's test.
     */
    private static final String ENTITY_AMPERSAND = "&amp;";
    private static final String ENTITY_GT = "&gt;";
    private static final String ENTITY_LT = "&lt;";
    private static final String ENTITY_NBSP = "&nbsp;";
    private static final String ENTITY_QUOTE = "&quot;";
    private static final String ENTITY_APOSTROPHE = "&#39;";

    /**
     * Text that must follow '<!' for a CDATA section. The scanners compare it at the character
     * after '!' and then jump past it, so '<!' and this text are read as one unit.
     */
    private static final String CDATA_START = "[CDATA[";
    private static final String CDATA_END = "]]>";

    /**
     * Comment markers: '<!' followed by COMMENT_START opens a comment, which DIRECTIVE_END closes
     * at COMMENT_END; cleanHtml also accepts '--!>' as the end.
     */
    private static final String COMMENT_START = "--";
    private static final String COMMENT_END = "-->";

    /**
     * The word isJavascript compares against, ignoring case, after decoding references and
     * skipping blanks; only the first ten significant characters of a value are collected for that
     * comparison.
     */
    private static final String JAVASCRIPT = "javascript";

    /**
     * isHtml treats a value ending with this marker, in any letter case, as HTML even when it has
     * no other markup.
     */
    public static final String RICH_TEXT_MARKER = "<!-- RICH TEXT -->";

    private static final boolean DEBUG = false;

    /**
     * Scanner states shared by cleanHtml and toPlainText. TEXT is outside markup; TAG follows '<'
     * and gathers the tag name; ATTR_NAME, ATTR_EQUAL and ATTR_VALUE read one attribute;
     * CHARACTER_REF, used by toPlainText only, reads after '&'; DIRECTIVE follows '<!';
     * DIRECTIVE_END runs through a comment or CDATA section to its terminator; DISCARD and
     * DISCARD_END skip a script, object or embed element up to the '>' of its end tag.
     */
    private enum State
    {
        TEXT,
        TAG,
        ATTR_NAME,
        ATTR_EQUAL,
        ATTR_VALUE,
        CHARACTER_REF,
        DIRECTIVE,
        DIRECTIVE_END,
        DISCARD,
        DISCARD_END
    }

    /**
     * Variables used for unit testing only.
     */
    protected static boolean testAlwaysText = false;
    /**
     * isHtml checks this flag before testAlwaysText. Each unittest setter clears the other flag,
     * so values set through the setters never force both results.
     */
    protected static boolean testAlwaysHtml = false;

    /**
     * HTML event attribute names.
     */
    private static final Set<String> htmlEventAttributes = new HashSet<String>();

    /**
     * HTML URL attributes that must not be javascript.
     */
    private static final Set<String> htmlURLAttributes;

    /**
     * Supported URL protocols.
     */
    private static final String[] urlProtocols;

    /**
     * Scheme chars.
     */
    private static final String schemeChars;

    /**
     * Path chars.
     */
    private static final String pathChars;

    // Static initialization.
    static
    {
        // Event attribute names are read from six class-path resources, one name per line. Lookups
        // use the lower-cased attribute name, so only lower-case entries can match. A resource
        // that is missing just adds nothing, and any matching attribute is dropped by the scanners
        // whatever its value.
        addToSet(htmlEventAttributes, "htmlEvents/HTML4.txt");
        addToSet(htmlEventAttributes, "htmlEvents/HTML5.txt");
        addToSet(htmlEventAttributes, "htmlEvents/InternetExplorer.txt");
        addToSet(htmlEventAttributes, "htmlEvents/Firefox.txt");
        addToSet(htmlEventAttributes, "htmlEvents/Safari.txt");
        addToSet(htmlEventAttributes, "htmlEvents/Other.txt");

        // Attributes whose value is a URL. When such a value reads as a javascript URL per
        // isJavascript, cleanHtml drops the whole attribute and toPlainText does not take it as a
        // link or image address. Names are matched lower-cased.
        htmlURLAttributes = new HashSet<String>();
        htmlURLAttributes.add("href");
        htmlURLAttributes.add("action");
        htmlURLAttributes.add("formaction");
        htmlURLAttributes.add("src");
        htmlURLAttributes.add("xlink:href");
        htmlURLAttributes.add("background");
        htmlURLAttributes.add("lowsrc");
        htmlURLAttributes.add("dynsrc");
        htmlURLAttributes.add("data");
        htmlURLAttributes.add("codebase");
        htmlURLAttributes.add("classid");
        htmlURLAttributes.add("cite");
        htmlURLAttributes.add("longdesc");
        htmlURLAttributes.add("poster");
        htmlURLAttributes.add("usemap");

        // Schemes that cleanText turns into links. A candidate must equal one of these in length
        // and, ignoring case, in text, so 'HTTPS:' matches 'https' while 'xhttp:' matches nothing.
        urlProtocols = new String[]{"http", "https", "ftp", "mailto", "news", "nntp"};

        //URI grammar
        String ALPHA = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String DIGIT = "0123456789";
        String unreserved = ALPHA + DIGIT + "-._~";
        // Only the '%' that starts a percent-encoded octet is listed, so the path scan in
        // cleanText accepts '%' without checking that two hex digits follow it.
        String pctEncoded = "%"; //Just the start of a pct-encoded octet
        String subDelims = "!$&'()*+,;=";
        // pchar is the set of characters a URI path segment may hold. schemeChars and pathChars,
        // built from these parts, drive cleanText's backward scan for a scheme and its forward
        // scan for the rest of the URL.
        String pchar = unreserved + pctEncoded + subDelims + ":@";

        //Scheme
        schemeChars = ALPHA + DIGIT + "+-.";
        //Path
        pathChars = "/?#" + pchar;
    }

    // Internal types
    private static class Indent
    {
        /**
         * Indent is one nesting level in toPlainText's indent stack. Whenever a new line starts,
         * every level from outermost to innermost appends its part in turn. The base part is three
         * spaces. leaf is true only for the innermost level on a line that opens a list item or
         * blockquote, where subclasses draw a marker instead of plain padding.
         */
        @SuppressWarnings("unused")
        public void append(final StringBuilder buffer, final boolean leaf)
        {
            buffer.append("   ");
        }
    }

    /**
     * Blockquote level: one space plus the base three, with no marker, so it looks the same
     * whether or not it is the innermost level.
     */
    private static class Blockquote extends Indent
    {
        private Blockquote()
        {
            super();
        }

        @Override
        public void append(final StringBuilder buffer, final boolean leaf)
        {
            buffer.append(' ');
            super.append(buffer, leaf);
        }
    }

    /**
     * Unordered list level. As the innermost level of an item line it writes three spaces then ' *
     * '; below that level it writes six spaces, the same width, so wrapped lines stay under the
     * item text. An item directly inside one list starts with four spaces, '*' and a space.
     */
    private static class UnorderedList extends Indent
    {
        private UnorderedList()
        {
            super();
        }

        @Override
        public void append(final StringBuilder buffer, final boolean leaf)
        {
            super.append(buffer, leaf);
            if (leaf)
            {
                buffer.append(' ');
                buffer.append('*');
                buffer.append(' ');
            }
            else
            {
                buffer.append("   ");
            }
        }
    }

    /**
     * Ordered list level. It numbers its items 1, 2, 3 and so on, writing three spaces then e.g.
     * '1. ', and writes six spaces when it is not the innermost level; those six spaces line up
     * with items numbered 1 to 9.
     */
    private static class OrderedList extends Indent
    {
        /**
         * Items numbered so far, starting at 0. Each ol start tag pushes a new instance, so
         * numbering restarts for every list.
         */
        int index;

        private OrderedList()
        {
            super();
        }

        @Override
        public void append(final StringBuilder buffer, final boolean leaf)
        {
            super.append(buffer, leaf);
            if (leaf)
            {
                buffer.append(Integer.toString(++index));
                buffer.append('.');
                buffer.append(' ');
            }
            else
            {
                buffer.append("   ");
            }
        }
    }

    /**
     * All members are static; the private constructor keeps the class from being instantiated.
     */
    private RichText()
    {
    }

    /**
     * Adds each line of a class-path resource to the set, trimmed, skipping blank lines and lines
     * that begin with '#'. A missing resource leaves the set unchanged. A read error prints its
     * stack trace and keeps the lines read before the error.
     */
    private static void addToSet(final Set<String> set, final String filename)
    {
        // The package name, with dots turned into slashes, prefixes the file name, e.g.
        // psdi/util/htmlEvents/HTML4.txt for the first call.
        final InputStream stream = RichText.class.getClassLoader().getResourceAsStream(
                RichText.class.getPackage().getName().replace('.', '/') + '/' + filename);
        if (stream != null)
        {
            try
            {
                // InputStreamReader without a charset decodes the resource with the platform
                // default encoding.
                final BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                String line;
                while ((line = reader.readLine()) != null)
                {
                    line = line.trim();
                    if (line.length() > 0 && line.charAt(0) != '#')
                    {
                        set.add(line);
                    }
                }
            }
            catch (final IOException exception)
            {
                exception.printStackTrace();
            }
            finally
            {
                try
                {
                    // Closing happens in finally, so the stream is released after a read error
                    // too; a failure while closing is ignored.
                    stream.close();
                }
                catch (final IOException exception)
                {
                    // Ignore.
                }
            }
        }
    }

    /**
     * This converts HTML into valid text, basically, it escape &gt;, &lt;, &amp; and quotes. If passed value is not
     * HTML text, it converts line feeds to &lt;br /&gt; tags.
     *
     * @param value value to be converted
     * @param escapeForJavascript if true, escapes double quotes and new line characters
     * @param escapeForHtmlAttrib if true, converts ' and " chars into &#39; and &quot; entities
     * @return value where text is converted into HTML and HTML is escaped with javascript
     */
    public static String cleanValue(final String value, final boolean escapeForJavascript,
            final boolean escapeForHtmlAttrib)
    {
        // Null and empty values come back unchanged. This check must stay first, because isHtml
        // reads the first and last characters and would throw on an empty string.
        if (value == null || value.length() == 0)
        {
            return value;
        }
        // The choice rests on isHtml's guess. For example, '2 < 3' has none of its markers and is
        // escaped by cleanText into '2 &lt; 3', while 'a<br>b' goes to cleanHtml.
        if (isHtml(value))
        {
            return cleanHtml(value, escapeForJavascript, escapeForHtmlAttrib);
        }
        return cleanText(value, escapeForJavascript);
    }

    /**
     * Checks if original value is rich text or not. It isn't guaranteed that this function is 100% HTML detection.
     *
     * @param value given value to be checked
     * @return true if it looks like an HTML
     */
    public static boolean isHtml(final String value)
    {
        // When set, the test flags override detection for every value.
        if (testAlwaysHtml)
        {
            return true;
        }
        if (testAlwaysText)
        {
            return false;
        }
        // Heuristic over the whole string. Any of these counts as HTML: a leading '<', a trailing
        // '>', the rich-text marker, '/>', '</', div, p and br tags in all-lower or all-upper
        // case, or an &nbsp; entity. The value must be non-empty, as its first and last characters
        // are read directly. For example, 'x > y' is not HTML, but 'see <b>x</b>' is, through
        // '</'.
        return (value.charAt(0) == '<') || (value.charAt(value.length() - 1) == '>') ||
                endsWithIgnoreCase(value, RICH_TEXT_MARKER) || value.contains("/>") ||
                value.contains("</") || value.contains("<div>") || value.contains("<p>") ||
                value.contains("<DIV>") || value.contains("<P>") || value.contains("<br />") ||
                value.contains("<br/>") || value.contains("<br>") || value.contains("<BR />") ||
                value.contains("<BR/>") || value.contains("<BR>") || value.contains(ENTITY_NBSP);
    }

    /**
     * Clean HTML and extracts valid text from the value.
     *
     * @param html HTML to be cleaned
     * @param escapeForHtmlAttribute if true, escapes quotes, ampersands and URL brackets as HTML entities
     * @return value converted to text
     */
    public static String toPlainText(final String html, final boolean escapeForHtmlAttribute)
    {
        // Renders HTML as readable text in one pass. Tags are not copied; they drive formatting
        // instead: b, i and u become '*', '/' and '_'; br, pre, div and p add line breaks;
        // headings add a blank line and two spaces per level; lists and blockquotes push Indent
        // levels; links and images add ' <url>' after their text. Character references are
        // decoded, script, object and embed elements are skipped with their content, comments are
        // dropped and CDATA content is kept.
        boolean escapeForJavascript = false;
        // Output text, and also the target for decoded references found outside attribute values.
        final StringBuilder buffer = new StringBuilder();
        // Raw text of the tag being read, reset for each new tag.
        final StringBuilder tagBuffer = new StringBuilder();
        final StringBuilder attrBuffer = new StringBuilder();
        // Value of the current attribute with references decoded. It is read when the value
        // closes, to capture an anchor's href or an image's src and alt.
        final StringBuilder valueBuffer = new StringBuilder();
        // Quote that opened the current attribute value, or 0 while no quote is open. With no
        // quote open, a blank, tab, newline, '<' or '>' ends the value once it has non-blank
        // content.
        char quote = 0;
        String attrName = null;
        boolean isEndTag = false;
        boolean isStartTag = false;
        // Address from an anchor's href or an image's src. It is held until the anchor's end tag
        // or the end of the img tag writes it as ' <url>' and clears it.
        String url = null;
        // Image alt text, written just before the image's url when its tag ends.
        String alt = null;
        String tagName = null;
        // Names of open start tags. An end tag pops only when its name equals the top name
        // exactly, letter case included; self-closing tags are neither pushed nor popped.
        final Stack<String> tags = new Stack<String>();
        // Open blockquote and list levels, outermost first. Each newline in text and each li or
        // blockquote start tag replays them to indent the new line.
        final Stack<Indent> indent = new Stack<Indent>();
        // First character of the current directive terminator, checked before the full terminator
        // is compared.
        char directiveEndTrigger = 0;
        // True inside CDATA, whose content is copied, and false inside a comment, whose content is
        // dropped.
        boolean directiveKeepContent = true;
        // Index where the current tag name, attribute name, attribute value or reference began, or
        // -1 while it has not started yet.
        int beginning = 0;
        State state = State.TEXT;
        // State to resume after a character reference closes or is abandoned: either TEXT or
        // ATTR_VALUE.
        State returnState = State.TEXT;
        // Buffer that receives a decoded reference: the output in text, or valueBuffer inside an
        // attribute value. Without attribute escaping, an href written as 'a?x=1&amp;y=2' is
        // therefore captured as 'a?x=1&y=2'.
        StringBuilder entityBuffer = buffer;
        final int length = html.length();
        // Some states step i back by one so the current character is read again in the next state,
        // and some jump i forward past a matched terminator. Either way, the loop's increment then
        // lands on the next character to read.
        for (int i = 0; i < length; i += 1)
        {
            final char ch = html.charAt(i);

            switch (state)
            {
                case TEXT:
                    switch (ch)
                    {
                        case '\r':
                            if (escapeForJavascript)
                            {
                                buffer.append('\\');
                                buffer.append('r');
                                continue;
                            }
                            break;
                        // With attribute escaping, double and single quotes in text become &quot;
                        // and &#39;, so the result can sit inside a quoted attribute.
                        case '"':
                            if (escapeForJavascript)
                            {
                                buffer.append('\\');
                            }
                            if (escapeForHtmlAttribute)
                            {
                                buffer.append(ENTITY_QUOTE);
                                continue;
                            }
                            break;
                        case '\'':
                            if (escapeForJavascript)
                            {
                                buffer.append('\\');
                            }
                            if (escapeForHtmlAttribute)
                            {
                                buffer.append(ENTITY_APOSTROPHE);
                                continue;
                            }
                            break;
                        // A newline is copied, then every open level writes its non-leaf padding.
                        // A line break inside a list item therefore continues under the item text,
                        // e.g. six spaces within one ul.
                        case '\n':
                            if (escapeForJavascript)
                            {
                                buffer.append('\\');
                                buffer.append('n');
                                continue;
                            }
                            buffer.append(ch);
                            for (final Iterator<Indent> iterator = indent.iterator(); iterator.hasNext();)
                            {
                                iterator.next().append(buffer, false);
                            }
                            continue;
                        case '\\':
                            if (escapeForJavascript)
                            {
                                buffer.append('\\');
                            }
                            break;
                        // '&' starts a reference to be decoded into the output. returnState and
                        // entityBuffer record which state to go back to and where the decoded
                        // character goes.
                        case '&':
                            returnState = state;
                            entityBuffer = buffer;
                            // A final '&' has nothing after it to read, so it is written now; the
                            // loop then ends in CHARACTER_REF without writing it again.
                            if (i == length - 1)
                            {
                                appendReplacement(entityBuffer, escapeForHtmlAttribute, ch);
                            }
                            state = State.CHARACTER_REF;
                            beginning = i + 1;
                            continue;
                        // '<' opens a tag. isStartTag stays true unless a '/' comes before the
                        // name, and beginning stays -1 until the first name character.
                        case '<':
                            tagBuffer.setLength(0);
                            isStartTag = true;
                            beginning = -1;
                            state = State.TAG;
                            tagBuffer.append(ch);
                            continue;
                        default:
                            break;
                    }
                    break;
                case TAG:
                    switch(ch)
                    {
                        // '>' ends the tag and '<' cuts it short. In both cases the name is taken
                        // from beginning unless a blank or '/' already fixed it, e.g. '<br>'
                        // yields 'br'.
                        case '<':
                        case '>':
                            if (beginning != -1 && tagName == null)
                            {
                                tagName = html.substring(beginning, i);
                            }
                            if (tagName != null)
                            {
                                final String lowerCaseTagName = tagName.toLowerCase();
                                // A start tag of these elements switches to DISCARD, keeping
                                // tagName so DISCARD can look for the matching end tag; the
                                // element's content and any pending url or alt are dropped. End
                                // tags of these elements write nothing.
                                if (lowerCaseTagName.equals("script") || lowerCaseTagName.equals("object") ||
                                        lowerCaseTagName.equals("embed"))
                                {
                                    if (!isEndTag)
                                    {
                                        tagBuffer.setLength(0);
                                        isStartTag = true;
                                        url = null;
                                        alt = null;
                                        state = State.DISCARD;
                                        continue;
                                    }
                                }
                                else if (lowerCaseTagName.equals("br"))
                                {
                                    buffer.append('\n');
                                }
                                else if (lowerCaseTagName.equals("b"))
                                {
                                    // Bold, italic and underline write the same character at start
                                    // and end, so '<b>x</b>' gives '*x*'.
                                    buffer.append('*');
                                }
                                else if (lowerCaseTagName.equals("i"))
                                {
                                    buffer.append('/');
                                }
                                else if (lowerCaseTagName.equals("u"))
                                {
                                    buffer.append('_');
                                }
                                else if (lowerCaseTagName.equals("pre"))
                                {
                                    buffer.append('\n');
                                }
                                else if (lowerCaseTagName.equals("h1") || lowerCaseTagName.equals("h2") ||
                                        lowerCaseTagName.equals("h3") || lowerCaseTagName.equals("h4"))
                                {
                                    // Heading level comes from the digit after 'h', e.g. 3 for h3.
                                    // A start tag then indents the heading by two spaces per
                                    // level.
                                    final int level = tagName.charAt(1) - '0';
                                    // These two checks make the output end in a blank line, before
                                    // the heading on a start tag and after it on an end tag. For
                                    // example, 'abc' gains two newlines, 'abc' plus one newline
                                    // gains one more, and empty output or output already ending in
                                    // two newlines gains none.
                                    if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) != '\n')
                                    {
                                        buffer.append('\n');
                                    }
                                    if (buffer.length() > 1 &&
                                            (buffer.charAt(buffer.length() - 2) != '\n'))
                                    {
                                        buffer.append('\n');
                                    }
                                    if (!isEndTag)
                                    {
                                        for (int j = 0; j < level; j += 1)
                                        {
                                            buffer.append("  ");
                                        }
                                    }
                                }
                                else if (lowerCaseTagName.equals("blockquote"))
                                {
                                    // Same blank-line rule as for headings. An end tag then pops
                                    // the top level only if it is a Blockquote, so a mismatched
                                    // end tag leaves the stack as it is. A start tag pushes a
                                    // level and writes the indentation of every level for the
                                    // first quoted line.
                                    if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) != '\n')
                                    {
                                        buffer.append('\n');
                                    }
                                    if (buffer.length() > 1 && buffer.charAt(buffer.length() - 2) != '\n')
                                    {
                                        buffer.append('\n');
                                    }
                                    if (isEndTag)
                                    {
                                        final Indent top = indent.isEmpty() ? null : indent.peek();
                                        if (top instanceof Blockquote)
                                        {
                                            indent.pop();
                                        }
                                    }
                                    else
                                    {
                                        indent.push(new Blockquote());
                                        for (final Iterator<Indent> iterator = indent.iterator(); iterator.hasNext();)
                                        {
                                            iterator.next().append(buffer, !iterator.hasNext());
                                        }
                                    }
                                }
                                else if (lowerCaseTagName.equals("img"))
                                {
                                    // At the '>' of an img tag, the alt text and then ' <src>' are
                                    // written, so '<img alt="Logo" src="a.png">' adds 'Logo
                                    // <a.png>'. A self-closing img already wrote both at its '/',
                                    // which cleared them.
                                    if (alt != null)
                                    {
                                        addAlt(buffer, alt);
                                    }
                                    alt = null;
                                    if (url != null)
                                    {
                                        addUrl(buffer, url, escapeForHtmlAttribute);
                                    }
                                    url = null;
                                }
                                else if (lowerCaseTagName.equals(BLOCK_NODE_FOR_ENTER))
                                {
                                    // && binds tighter than ||, so a start tag adds a newline only
                                    // if the output does not already end in one, and an end tag
                                    // always adds one. '<div>a</div><div>b</div>' gives 'a',
                                    // newline, 'b', newline.
                                    if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) != '\n' ||
                                            isEndTag)
                                    {
                                        buffer.append('\n');
                                    }
                                }
                                else if (lowerCaseTagName.equals("p"))
                                {
                                    // A start tag ensures a blank line before the paragraph, and
                                    // an end tag always adds two newlines. '<p>a</p><p>b</p>'
                                    // gives 'a' and 'b', each followed by a blank line, with no
                                    // extra lines between them.
                                    if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) != '\n' ||
                                            isEndTag)
                                    {
                                        buffer.append('\n');
                                    }
                                    if (buffer.length() > 1 && buffer.charAt(buffer.length() - 2) != '\n' ||
                                            isEndTag)
                                    {
                                        buffer.append('\n');
                                    }
                                }
                                else if (lowerCaseTagName.equals("a"))
                                {
                                    // The href captured from the start tag is kept until this end
                                    // tag, so the address follows the link text: '<a
                                    // href="x.html">site</a>' gives 'site <x.html>'.
                                    if (isEndTag && url != null)
                                    {
                                        addUrl(buffer, url, escapeForHtmlAttribute);
                                        url = null;
                                    }
                                }
                                else if (lowerCaseTagName.equals("ol"))
                                {
                                    // An end tag pops only an OrderedList on top. A start tag
                                    // moves to a new line and pushes a fresh list whose numbering
                                    // starts at 1.
                                    if (isEndTag)
                                    {
                                        final Indent top = indent.isEmpty() ? null : indent.peek();
                                        if (top instanceof OrderedList)
                                        {
                                            indent.pop();
                                        }
                                    }
                                    else
                                    {
                                        if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) != '\n')
                                        {
                                            buffer.append('\n');
                                        }
                                        indent.push(new OrderedList());
                                    }
                                }
                                else if (lowerCaseTagName.equals("ul"))
                                {
                                    // Same as for ol, with UnorderedList levels.
                                    if (isEndTag)
                                    {
                                        final Indent top = indent.isEmpty() ? null : indent.peek();
                                        if (top instanceof UnorderedList)
                                        {
                                            indent.pop();
                                        }
                                    }
                                    else
                                    {
                                        if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) != '\n')
                                        {
                                            buffer.append('\n');
                                        }
                                        indent.push(new UnorderedList());
                                    }
                                }
                                else if (lowerCaseTagName.equals("li"))
                                {
                                    // An end tag just finishes the line. A start tag replays every
                                    // level with the innermost as leaf, which draws the bullet or
                                    // the next number, e.g. '    * ' in one ul or '   1. ' in one
                                    // ol; outside any list nothing is written.
                                    if (isEndTag)
                                    {
                                        if (buffer.length() > 0 && (buffer.charAt(buffer.length() - 1) != '\n'))
                                        {
                                            buffer.append('\n');
                                        }
                                    }
                                    else
                                    {
                                        for (final Iterator<Indent> iterator = indent.iterator(); iterator.hasNext();)
                                        {
                                            iterator.next().append(buffer, !iterator.hasNext());
                                        }
                                    }
                                }
                            }
                            // Track open tags. '<x>' is pushed; '</x>' has isStartTag cleared by
                            // its leading '/' and pops a matching top; '<br/>' counts as both
                            // start and end and changes nothing.
                            if (isStartTag && !isEndTag && tagName != null)
                            {
                                tags.push(tagName);
                            }
                            else if (isEndTag && !isStartTag && tags.size() > 0)
                            {
                                final String top = tags.peek();
                                if (top.equals(tagName))
                                {
                                    tags.pop();
                                }
                            }
                            // Per-tag state is reset so the next tag starts clean.
                            tagName = null;
                            isEndTag = false;
                            isStartTag = true;
                            tagBuffer.setLength(0);
                            // A '<' is read again in TEXT as the start of the next tag.
                            if (ch == '<')
                            {
                                i -= 1;
                            }
                            state = State.TEXT;
                            continue;
                        // '<!' before any name character starts a directive; stepping back lets
                        // DIRECTIVE see the '!' itself.
                        case '!':
                            if (tagName == null)
                            {
                                state = State.DIRECTIVE;
                                i -= 1;
                                continue;
                            }
                            break;
                        // '/' marks an end tag. Before the name it makes '</a>' end-only; after
                        // the name it marks a self-closing tag such as '<br/>'. For a self-closing
                        // img or a, the pending alt and url are written here and cleared, so the
                        // following '>' adds nothing.
                        case '/':
                            isEndTag = true;
                            if (beginning != -1 && tagName == null)
                            {
                                tagName = html.substring(beginning, i);
                            }
                            else if (tagName == null)
                            {
                                isStartTag = false;
                            }
                            if (tagName != null)
                            {
                                if (alt != null && tagName.equalsIgnoreCase("img"))
                                {
                                    addAlt(buffer, alt);
                                }
                                alt = null;
                                if (url != null && (tagName.equalsIgnoreCase("a") ||
                                        tagName.equalsIgnoreCase("img")))
                                {
                                    addUrl(buffer, url, escapeForHtmlAttribute);
                                }
                                url = null;
                            }
                            break;
                        default:
                            // A blank right after the name fixes the name and moves on to
                            // attribute reading. A blank before the name, as in '< a', is kept,
                            // and the name starts at the next character.
                            if (Character.isWhitespace(ch))
                            {
                                if (beginning != -1 && tagName == null)
                                {
                                    tagName = html.substring(beginning, i);
                                    attrBuffer.setLength(0);
                                    attrName = null;
                                    beginning = -1;
                                    state = State.ATTR_NAME;
                                }
                                else if (tagName != null)
                                {
                                    attrBuffer.setLength(0);
                                    attrName = null;
                                    beginning = -1;
                                    state = State.ATTR_NAME;
                                }
                                if (ch == '\n' && escapeForJavascript)
                                {
                                    tagBuffer.append('\\');
                                    tagBuffer.append('n');
                                    continue;
                                }
                                if (ch == '\r' && escapeForJavascript)
                                {
                                    tagBuffer.append('\\');
                                    tagBuffer.append('r');
                                    continue;
                                }
                                break;
                            }
                            // A non-blank character after the name, such as one straight after a
                            // closing quote, starts another attribute and is read again in
                            // ATTR_NAME.
                            if (tagName != null)
                            {
                                attrBuffer.setLength(0);
                                attrName = null;
                                beginning = -1;
                                i -= 1;
                                state = State.ATTR_NAME;
                                continue;
                            }
                            // First name character: remember where the name begins.
                            if (beginning == -1)
                            {
                                beginning = i;
                            }
                            break;
                    }
                    tagBuffer.append(ch);
                    continue;
                case ATTR_NAME:
                    switch (ch)
                    {
                        // '/', '<' or '>' end an attribute that has no value, such as 'disabled',
                        // and go back to TAG, which reads the character again.
                        case '/':
                        case '<':
                        case '>':
                            if (attrBuffer.length() > 0)
                            {
                                tagBuffer.append(attrBuffer);
                                attrBuffer.setLength(0);
                                attrName = null;
                            }
                            state = State.TAG;
                            beginning = -1;
                            i -= 1;
                            continue;
                        // The name ends at '=', or is '' when '=' came before any name character;
                        // '=' itself is read again in ATTR_EQUAL.
                        case '=':
                            if (attrName == null)
                            {
                                attrName = beginning == -1 ? "" : html.substring(beginning, i);
                            }
                            i -= 1;
                            state = State.ATTR_EQUAL;
                            continue;
                        default:
                            // A blank after the name moves on to look for '='. Blanks before the
                            // name are skipped while beginning is still -1.
                            if (Character.isWhitespace(ch))
                            {
                                if (beginning != -1 && attrName == null)
                                {
                                    attrName = html.substring(beginning, i);
                                    state = State.ATTR_EQUAL;
                                }
                                else if (attrName != null)
                                {
                                    state = State.ATTR_EQUAL;
                                }
                                if (ch == '\n' && escapeForJavascript)
                                {
                                    attrBuffer.append('\\');
                                    attrBuffer.append('n');
                                    continue;
                                }
                                if (ch == '\r' && escapeForJavascript)
                                {
                                    attrBuffer.append('\\');
                                    attrBuffer.append('r');
                                    continue;
                                }
                            }
                            else if (beginning == -1)
                            {
                                beginning = i;
                            }
                            break;
                    }
                    attrBuffer.append(ch);
                    continue;
                case ATTR_EQUAL:
                    // '=' starts the value at the next character. Any other non-blank means the
                    // attribute had no value, as with 'disabled class=x': that character is read
                    // again in TAG, which starts the next attribute.
                    if (ch == '=')
                    {
                        beginning = i + 1;
                        state = State.ATTR_VALUE;
                    }
                    else if (!Character.isWhitespace(ch))
                    {
                        if (attrBuffer.length() > 0)
                        {
                            tagBuffer.append(attrBuffer);
                            attrBuffer.setLength(0);
                            attrName = null;
                        }
                        state = State.TAG;
                        beginning = -1;
                        i -= 1;
                        continue;
                    }
                    attrBuffer.append(ch);
                    continue;
                case ATTR_VALUE:
                    switch (ch)
                    {
                        case '\n':
                            // The substring test asks whether non-blank value text has been read
                            // since '=' or the opening quote. If so and no quote is open, the line
                            // end finishes an unquoted value; otherwise it belongs to the value or
                            // is a blank before it.
                            if (!html.substring(beginning, i).trim().isEmpty() &&
                                    quote == 0)
                            {
                                break;
                            }
                            if (escapeForJavascript)
                            {
                                valueBuffer.append('\\');
                                valueBuffer.append('n');
                            }
                            else
                            {
                                valueBuffer.append('\n');
                            }
                            continue;
                        case '\r':
                            if (escapeForJavascript)
                            {
                                attrBuffer.append('\\');
                                attrBuffer.append('r');
                                continue;
                            }
                            valueBuffer.append(ch);
                            continue;
                        // Blanks, tabs, '<' and '>' follow the same rule: they end an unquoted
                        // value that has content, and are kept inside quotes or before the value.
                        case ' ':
                        case '\t':
                        case '<':
                        case '>':
                            if (!html.substring(beginning, i).trim().isEmpty() &&
                                    quote == 0)
                            {
                                break;
                            }
                            valueBuffer.append(ch);
                            continue;
                        case '\'':
                        case '"':
                            // The matching quote closes the value. Event attributes are ignored,
                            // and so are URL attributes that read as javascript; otherwise an a
                            // href or an img src sets url and an img alt sets alt. So
                            // href="javascript:x" leaves no ' <url>' after the link text.
                            if (ch == quote)
                            {
                                final String lowerCaseAttrName = attrName.toLowerCase();
                                if (!htmlEventAttributes.contains(lowerCaseAttrName))
                                {
                                    if (!htmlURLAttributes.contains(lowerCaseAttrName) ||
                                            !isJavascript(valueBuffer.toString()))
                                    {
                                        if (tagName.equalsIgnoreCase("a") &&
                                                lowerCaseAttrName.equals("href"))
                                        {
                                            url = valueBuffer.toString();
                                        }
                                        else if (tagName.equalsIgnoreCase("img"))
                                        {
                                            if (lowerCaseAttrName.equals("alt"))
                                            {
                                                alt = valueBuffer.toString();
                                            }
                                            else if (lowerCaseAttrName.equals("src"))
                                            {
                                                url = valueBuffer.toString();
                                            }
                                        }
                                        attrBuffer.append(valueBuffer);
                                        tagBuffer.append(attrBuffer);
                                        if (escapeForJavascript)
                                        {
                                            tagBuffer.append('\\');
                                        }
                                        tagBuffer.append(ch);
                                    }
                                }
                                // Value state is reset whether or not the attribute was used.
                                valueBuffer.setLength(0);
                                quote = 0;
                                beginning = -1;
                                attrBuffer.setLength(0);
                                attrName = null;
                                state = State.TAG;
                                continue;
                            }
                            // With no quote open, a quote starts a quoted value and discards any
                            // unquoted characters read so far, so x=ab"c" reads as c.
                            if (quote == 0)
                            {
                                if (escapeForJavascript)
                                {
                                    attrBuffer.append('\\');
                                }
                                quote = ch;
                                beginning = i + 1;
                                attrBuffer.append(ch);
                                valueBuffer.setLength(0);
                                continue;
                            }
                            // The other kind of quote inside a quoted value is part of the value.
                            if (escapeForJavascript)
                            {
                                attrBuffer.append('\\');
                            }
                            appendReplacement(valueBuffer, escapeForHtmlAttribute, ch);
                            continue;
                        case '\\':
                            if (escapeForJavascript)
                            {
                                valueBuffer.append('\\');
                            }
                            valueBuffer.append(ch);
                            continue;
                        // References inside a value are decoded into valueBuffer, so captured
                        // addresses and alt text hold the decoded characters.
                        case '&':
                            entityBuffer = valueBuffer;
                            if (i == length - 1)
                            {
                                appendReplacement(entityBuffer, escapeForHtmlAttribute, ch);
                            }
                            returnState = state;
                            state = State.CHARACTER_REF;
                            beginning = i + 1;
                            continue;
                        default:
                            valueBuffer.append(ch);
                            continue;
                    }
                    if (html.substring(beginning, i).trim().isEmpty())
                    {
                        if (ch == '\n')
                        {
                            if (escapeForJavascript)
                            {
                                valueBuffer.append('\\');
                                valueBuffer.append('n');
                            }
                            else
                            {
                                valueBuffer.append('\n');
                            }
                        }
                        continue;
                    }
                    // An unquoted value has ended; attrBuffer holds at least the '=', so the value
                    // is examined. href and src are taken only when not javascript, and alt is
                    // taken as it is, each trimmed. Only these three names are captured, so event
                    // attributes need no test here.
                    if (attrBuffer.length() > 0)
                    {
                        final String lowerCaseAttrName = attrName.toLowerCase();
                        final boolean javascript = isJavascript(valueBuffer.toString());
                        if (tagName.equalsIgnoreCase("a") && lowerCaseAttrName.equals("href") && !javascript)
                        {
                            url = valueBuffer.toString().trim();
                        }
                        else if (tagName.equalsIgnoreCase("img"))
                        {
                            if (lowerCaseAttrName.equals("alt"))
                            {
                                alt = valueBuffer.toString().trim();
                            }
                            else if (lowerCaseAttrName.equals("src") && !javascript)
                            {
                                url = valueBuffer.toString().trim();
                            }
                        }
                        valueBuffer.setLength(0);
                        tagBuffer.append(attrBuffer);
                        attrBuffer.setLength(0);
                        attrName = null;
                    }
                    if (ch == '<')
                    {
                        // Possible error.
                        state = State.TEXT;
                    }
                    else
                    {
                        // The terminator is read again in TAG, where '>' closes the tag and a
                        // blank starts the next attribute.
                        state = State.TAG;
                    }
                    beginning = -1;
                    i -= 1;
                    continue;
                case CHARACTER_REF:
                    switch (ch)
                    {
                        // None of these characters can appear in a reference, so the '&' is taken
                        // as literal.
                        case '<':
                        case '>':
                        case '"':
                        case ' ':
                        case '\r':
                        case '\n':
                        case '\t':
                        case '&':
                            // Character reference not closed.
                            break;
                        // ';' closes the reference. The text between '&' and ';' is decoded by
                        // appendReference into entityBuffer, e.g. 'lt' gives '<'.
                        case ';':
                            appendReference(entityBuffer, html.substring(beginning, i), escapeForHtmlAttribute);
                            state = returnState;
                            continue;
                        default:
                            // A reference is abandoned at the end of input, or when a 13th
                            // character after '&' is not ';', since CHAR_REF_MAX_LENGTH is 11.
                            if (i == length - 1 || (i - beginning > CHAR_REF_MAX_LENGTH))
                            {
                                // Character reference not closed.
                                break;
                            }
                            continue;
                    }
                    // Emit the ampersand and re-read the following chars in the previous state.
                    appendReplacement(entityBuffer, escapeForHtmlAttribute, '&');
                    // beginning is the index just after '&', so the loop's increment resumes
                    // there. In 'a & b' the blank after '&' is read again as text, and the output
                    // keeps 'a & b'.
                    i = beginning - 1;
                    state = returnState;
                    continue;
                case DIRECTIVE:
                    // At the '!', '<![CDATA[' followed by at least one more character skips to the
                    // content, with ']]>' as terminator, and keeps that content. '<!--' followed
                    // by at least one more character skips the dashes, with '-->' as terminator,
                    // and drops the content. Any other directive, such as a doctype, is skipped up
                    // to its first '>'.
                    if (ch == '!')
                    {
                        if (length - i - 1 > CDATA_START.length() && html.regionMatches(i + 1,
                                CDATA_START, 0, CDATA_START.length()))
                        {
                            i += CDATA_START.length();
                            tagName = CDATA_END;
                            directiveEndTrigger = tagName.charAt(0);
                            directiveKeepContent = true;
                            tagBuffer.setLength(0);
                            state = State.DIRECTIVE_END;
                            continue;
                        }
                        if (length - i - 1 > COMMENT_START.length() && html.regionMatches(i + 1,
                                COMMENT_START, 0, COMMENT_START.length()))
                        {
                            i += COMMENT_START.length();
                            tagName = COMMENT_END;
                            directiveEndTrigger = tagName.charAt(0);
                            directiveKeepContent = false;
                            state = State.DIRECTIVE_END;
                            continue;
                        }
                        continue;
                    }
                    if (ch == '>')
                    {
                        state = State.TEXT;
                    }
                    continue;
                case DIRECTIVE_END:
                    // On the terminator's first character the whole terminator is compared; if it
                    // matches, i jumps to its last character and text resumes. A lone ']' or '-'
                    // that does not complete it is copied inside CDATA and dropped inside a
                    // comment.
                    if (ch == directiveEndTrigger)
                    {
                        final int tagLength = tagName.length();
                        if (length - i >= tagLength && html.regionMatches(i, tagName, 0, tagLength))
                        {
                            tagName = null;
                            state = State.TEXT;
                            i += tagLength - 1;
                            continue;
                        }
                        if (directiveKeepContent)
                        {
                            break;
                        }
                        continue;
                    }
                    // Other CDATA characters fall through to the output; comment characters are
                    // dropped.
                    if (directiveKeepContent)
                    {
                        if (escapeForJavascript)
                        {
                            switch (ch)
                            {
                                case '\n':
                                    buffer.append('\\');
                                    buffer.append('n');
                                    continue;
                                case '\r':
                                    buffer.append('\\');
                                    buffer.append('r');
                                    continue;
                                case '"':
                                case '\'':
                                    buffer.append('\\');
                                    buffer.append(ch);
                                    continue;
                            }
                        }
                        //normal output (outside switch)
                    }
                    else
                    {
                        continue;
                    }
                    break;
                case DISCARD:
                    // Everything is skipped until '</' followed by the element name in any letter
                    // case, with at least one character after the name. i then moves onto the
                    // name, and DISCARD_END skips to the next '>'. For '<script>x</script>y' only
                    // 'y' is kept.
                    if (ch == '<')
                    {
                        final int tagLength = tagName.length();
                        if (length - i - 1 > tagLength + 1 && html.charAt(i + 1) == '/' && html.regionMatches(true, i + 2, tagName, 0, tagLength))
                        {
                            state = State.DISCARD_END;
                            i += tagLength;
                        }
                    }
                    continue;
                case DISCARD_END:
                    // tagName held the discarded element's name and is cleared here.
                    if (ch == '>')
                    {
                        tagName = null;
                        state = State.TEXT;
                    }
                    continue;
                default:
                    break;
            }
            // States that break out of their switch write the current character unchanged.
            buffer.append(ch);
        }

        //Finished pass, return result.
        return buffer.toString();
    }

    /**
     * Writes ' <url>' after link or image text. With attribute escaping the brackets become &lt;
     * and &gt;; the url itself is written as captured.
     */
    private static void addUrl(final StringBuilder buffer, final String url, final boolean escapeForHtmlAttribute)
    {
        buffer.append(' ');
        if (escapeForHtmlAttribute)
        {
            buffer.append(ENTITY_LT);
        }
        else
        {
            buffer.append('<');
        }
        buffer.append(url);
        if (escapeForHtmlAttribute)
        {
            buffer.append(ENTITY_GT);
        }
        else
        {
            buffer.append('>');
        }
    }

    /**
     * The alt text is written as captured from the attribute value.
     */
    private static void addAlt(final StringBuilder buffer, final String alt)
    {
        buffer.append(alt);
    }

    /**
     * Takes text which does not contain HTML and encodes into text which has all the HTML elements escaped.
     *
     * @param text text to be converted into HTML
     * @param escapeForJavascript flag if double quotes needs to be escaped
     * @return value where text is converted into property escaped text
     */
    public static String cleanText(final String text, final boolean escapeForJavascript)
    {
        final StringBuilder buffer = new StringBuilder();
        final int length = text.length();
        for (int i = 0; i < length; i += 1)
        {
            final char ch = text.charAt(i);
            switch (ch)
            {
                case '<':
                    buffer.append(ENTITY_LT);
                    break;
                case '>':
                    buffer.append(ENTITY_GT);
                    break;
                // Each newline becomes one <br />. A carriage return right before a newline is
                // dropped below, so CRLF also gives one.
                case '\n':
                    buffer.append("<br />");
                    break;
                case '\r':
                    // A carriage return followed by a newline is skipped, leaving the newline to
                    // make the break. A lone carriage return is kept, or written as backslash-r
                    // for JavaScript.
                    if (i + 1 < length && text.charAt(i + 1) == '\n')
                    {
                        continue;
                    }
                    if (escapeForJavascript)
                    {
                        buffer.append('\\');
                        buffer.append('r');
                    }
                    else
                    {
                        buffer.append('\r');
                    }
                    break;
                case '&':
                    buffer.append(ENTITY_AMPERSAND);
                    break;
                // Double quotes become &quot; whatever the flag; single quotes and backslashes
                // below are backslash-escaped only for JavaScript.
                case '"':
                    buffer.append(ENTITY_QUOTE);
                    break;
                case '\'':
                case '\\':
                    if (escapeForJavascript)
                    {
                        buffer.append('\\');
                    }
                    buffer.append(ch);
                    break;
                case '\t':
                    // A tab becomes nbsp, space, nbsp, space: four columns whose spaces alternate,
                    // so a browser does not collapse them.
                    buffer.append("&nbsp; &nbsp; ");
                    break;
                case ' ':
                    // Counts the run of spaces right before this one, stopping at and counting a
                    // tab. An odd count writes &nbsp; and an even count a plain space, so 'a',
                    // three spaces, 'b' gives 'a &nbsp; b'. A space right after a tab always
                    // becomes &nbsp;, since the tab's output ends with a plain space.
                    int previousSpaceCount = 0;
                    // count the number of spaces or a tab that comes immediately before this current space
                    // this will be used to decide whether we have an odd or even number of spaces
                    for (int j = i - 1; j >= 0; j--)
                    {
                        final char ch2 = text.charAt(j);
                        if (ch2 == ' ')
                        {
                            previousSpaceCount++;
                        }
                        else if (ch2 == '\t')
                        {
                            previousSpaceCount++;
                            break;
                        }
                        else
                        {
                            break;
                        }
                    }

                    if (previousSpaceCount % 2 == 1 || ( i > 0 && text.charAt(i-1) == '\t'))
                    {
                        // if the next character after i is also a space, it will get converted by the next iteration
                        // if not, then make sure it gets appended here
                        buffer.append(ENTITY_NBSP);
                    }
                    else
                    {
                        buffer.append(' ');
                    }
                    break;
                case ':':
                    if (i < length)
                    {
                        int protocolStart = i;
                        //First, find the start of the URL scheme.
                        for (;;)
                        {
                            // Walk back over scheme characters. protocolStart ends on the first of
                            // them, or equals i if the ':' follows none.
                            protocolStart--;
                            if (protocolStart < 0 || schemeChars.indexOf(text.charAt(protocolStart)) == -1)
                            {
                                protocolStart++;
                                break;
                            }
                        }

                        //We have a :, is it a protocol?
                        if (protocolStart >= 0 && protocolStart < i)
                        {
                            //Check it against list of valid protocols.
                            boolean validProtocol = false;
                            // Exact-length, case-insensitive match against the allowed schemes.
                            for (final String protocol : urlProtocols)
                            {
                                if (protocol.length() == i - protocolStart &&
                                        text.regionMatches(true, protocolStart, protocol, 0, i - protocolStart))
                                {
                                    validProtocol = true;
                                    break;
                                }
                            }
                            if (validProtocol)
                            {
                                int urlEnd = i;
                                //Have a valid protocol, now look for chars forming valid URL path.
                                for (;;)
                                {
                                    // Walk forward over path characters. urlEnd ends on the first
                                    // character that is not one, or at the end of the text.
                                    urlEnd++;
                                    if (urlEnd >= length || pathChars.indexOf(text.charAt(urlEnd)) == -1)
                                    {
                                        break;
                                    }
                                }

                                // At least one path character must follow the ':', so 'http:'
                                // alone stays text. Scheme characters are letters, digits, '+',
                                // '-' and '.', which the default branch copied one for one, so
                                // trimming i - protocolStart characters removes exactly the scheme
                                // already written.
                                if (urlEnd > i + 1)
                                {
                                    //Have a valid URL, output it as link.
                                    //Undo the outputs made prior to discovering the protocol to start our URL.
                                    buffer.setLength(buffer.length() - (i - protocolStart));
                                    //Output the link, escaped like the text around it.
                                    final String quote = escapeForJavascript ? "\\\"" : "\"";
                                    // For JavaScript output, the quotes around the href and any
                                    // apostrophe in the URL are backslash-escaped, matching how
                                    // the surrounding text is escaped.
                                    final String url = escapeForJavascript ?
                                            text.substring(protocolStart, urlEnd).replace("'", "\\'") :
                                            text.substring(protocolStart, urlEnd);
                                    buffer.append("<a href=")
                                        .append(quote)
                                        .append(url)
                                        .append(quote)
                                        .append('>')
                                        .append(url)
                                        .append("</a>");

                                    //Skip the chars already processed
                                    i = urlEnd - 1;
                                    //Don't treat the matched URL as plain text (i.e. exit switch).
                                    break;
                                }
                            }
                        }
                    }
                    //Put what we think is a : char (we may already have put some non-: chars, but leave as is).
                    buffer.append(ch);
                    break;
                default:
                    buffer.append(ch);
                    break;
            }
        }
        return buffer.toString();
    }

    public static String cleanHtml(final String html, final boolean escapeForJavascript, final boolean escapeForHtmlAttribute)
    {
        // Copies HTML through the same kind of state machine as toPlainText, but writes tags back
        // instead of interpreting them. Script, object and embed elements are removed with their
        // content, and event-handler attributes and javascript URL attributes are removed. An
        // anchor whose href is neither javascript nor a quoted '#' link, and which has no target,
        // gets target="_blank"; _top, _self or _parent targets become _blank. Comments, CDATA and
        // other directives are kept, and text references are not decoded.
        final StringBuilder buffer = new StringBuilder();
        // Text of the tag being read. It is written to the output when the tag ends, unless the
        // tag starts a discarded element.
        final StringBuilder tagBuffer = new StringBuilder();
        // Name, '=', opening quote and flushed value pieces of the current attribute. It is
        // appended to tagBuffer only if the attribute is kept.
        final StringBuilder attrBuffer = new StringBuilder();
        // Value characters not yet flushed to attrBuffer by appendValueToAttr.
        final StringBuilder valueBuffer = new StringBuilder();
        char quote = 0;
        String attrName = null;
        boolean isEndTag = false;
        boolean isStartTag = false;
        // Whether the current a tag names a target attribute. If it does not and anchorHadHref is
        // set, addTargetAttribute adds one.
        boolean anchorHadTarget = false;
        // Set when an a tag names an href attribute. It is cleared again when that href is dropped
        // as javascript or, when quoted, starts with '#', so in-page links get no target.
        boolean anchorHadHref = false;
        String tagName = null;
        char directiveEndTrigger = 0;
        int beginning = 0;
        State state = State.TEXT;
        final int length = html.length();
        for (int i = 0; i < length; i += 1)
        {
            final char ch = html.charAt(i);

            switch (state)
            {
                case TEXT:
                    switch (ch)
                    {
                        case '\r':
                            if (escapeForJavascript)
                            {
                                buffer.append('\\');
                                buffer.append('r');
                                continue;
                            }
                            break;
                        case '\n':
                            if (escapeForJavascript)
                            {
                                buffer.append('\\');
                                buffer.append('n');
                                continue;
                            }
                            break;
                        // With attribute escaping, quotes in text become entities; a JavaScript
                        // escape puts a backslash before whichever form is written.
                        case '"':
                            if (escapeForJavascript)
                            {
                                buffer.append('\\');
                            }
                            if (escapeForHtmlAttribute)
                            {
                                buffer.append(ENTITY_QUOTE);
                                continue;
                            }
                            break;
                        case '\'':
                            if (escapeForJavascript)
                            {
                                buffer.append('\\');
                            }
                            if (escapeForHtmlAttribute)
                            {
                                buffer.append(ENTITY_APOSTROPHE);
                                continue;
                            }
                            break;
                        case '\\':
                            if (escapeForJavascript)
                            {
                                buffer.append('\\');
                            }
                            break;
                        // '<' opens a tag, whose text is collected in tagBuffer from this '<' on.
                        case '<':
                            beginning = -1;
                            state = State.TAG;
                            tagBuffer.append(ch);
                            continue;
                        default:
                            break;
                    }
                    break;
                case TAG:
                    switch(ch)
                    {
                        case '<':
                        case '>':
                            if (beginning != -1 && tagName == null)
                            {
                                tagName = html.substring(beginning, i);
                            }
                            if (tagName != null)
                            {
                                final String lowerCaseTagName = tagName.toLowerCase();
                                // A start tag of these elements is dropped along with its content
                                // through DISCARD. A stray end tag of them is dropped too, since
                                // only the else branch below writes a tag.
                                if (lowerCaseTagName.equals("script") || lowerCaseTagName.equals("object") ||
                                        lowerCaseTagName.equals("embed"))
                                {
                                    if (!isEndTag)
                                    {
                                        tagBuffer.setLength(0);
                                        isStartTag = true;
                                        anchorHadTarget = false;
                                        anchorHadHref = false;
                                        state = State.DISCARD;
                                        continue;
                                    }
                                }
                                else
                                {
                                    // The tag text is written. An anchor start tag with an href
                                    // and no target gets target="_blank" before its '>'; a tag
                                    // closed with '/' already had the target added at the '/'.
                                    buffer.append(tagBuffer);
                                    if (!anchorHadTarget && anchorHadHref &&
                                            (!isEndTag || (isEndTag && isStartTag)))
                                    {
                                        if (tagName.equalsIgnoreCase("a"))
                                        {
                                            addTargetAttribute(buffer, escapeForJavascript, escapeForHtmlAttribute);
                                        }
                                    }

                                    // '>' is written here. A '<' that cut the tag short is not
                                    // written; it is read again as the start of the next tag.
                                    if (ch == '>')
                                    {
                                        buffer.append(ch);
                                    }
                                }
                            }
                            else
                            {
                                // With no name, as in '<>', the collected text is written as it
                                // is.
                                buffer.append(tagBuffer);
                                if (ch == '>')
                                {
                                    buffer.append(ch);
                                }
                            }
                            tagName = null;
                            isEndTag = false;
                            isStartTag = true;
                            tagBuffer.setLength(0);
                            anchorHadTarget = false;
                            anchorHadHref = false;
                            if (ch == '<')
                            {
                                i -= 1;
                            }
                            state = State.TEXT;
                            continue;
                        // '<!' writes the '<' at once; DIRECTIVE then reads the '!' again and
                        // copies the directive.
                        case '!':
                            if (tagName == null)
                            {
                                buffer.append(tagBuffer);
                                tagBuffer.setLength(0);
                                isStartTag = true;
                                anchorHadTarget = false;
                                anchorHadHref = false;
                                state = State.DIRECTIVE;
                                i -= 1;
                                continue;
                            }
                            break;
                        // The name is fixed at '/' when it is still pending; otherwise isStartTag
                        // is cleared, both for '</a>' and for a '/' after attributes. A '/'
                        // closing an anchor with an href and no target gets the target first, so
                        // '<a href="x"/>' becomes '<a href="x" target="_blank" />'.
                        case '/':
                            isEndTag = true;
                            if (beginning != -1 && tagName == null)
                            {
                                tagName = html.substring(beginning, i);
                            }
                            else
                            {
                                isStartTag = false;
                            }
                            if (!anchorHadTarget && anchorHadHref && tagName != null &&
                                    tagName.equalsIgnoreCase("a"))
                            {
                                addTargetAttribute(tagBuffer, escapeForJavascript, escapeForHtmlAttribute);
                                tagBuffer.append(' ');
                            }
                            break;
                        // A quote inside the tag but outside any attribute value is escaped like
                        // quotes in text.
                        case '"':
                            if (escapeForJavascript)
                            {
                                tagBuffer.append('\\');
                            }
                            if (escapeForHtmlAttribute)
                            {
                                tagBuffer.append(ENTITY_QUOTE);
                                continue;
                            }
                            break;
                        case '\'':
                            if (escapeForJavascript)
                            {
                                tagBuffer.append('\\');
                            }
                            if (escapeForHtmlAttribute)
                            {
                                tagBuffer.append(ENTITY_APOSTROPHE);
                                continue;
                            }
                            break;
                        case '\\':
                            if (escapeForJavascript)
                            {
                                tagBuffer.append('\\');
                            }
                            break;
                        default:
                            // Tag name and attribute starts are found as in toPlainText. For
                            // JavaScript, a line end inside the tag is written escaped.
                            if (Character.isWhitespace(ch))
                            {
                                if (beginning != -1 && tagName == null)
                                {
                                    tagName = html.substring(beginning, i);
                                    attrBuffer.setLength(0);
                                    attrName = null;
                                    beginning = -1;
                                    state = State.ATTR_NAME;
                                }
                                else if (tagName != null)
                                {
                                    attrBuffer.setLength(0);
                                    attrName = null;
                                    beginning = -1;
                                    state = State.ATTR_NAME;
                                }
                                if (ch == '\n' && escapeForJavascript)
                                {
                                    tagBuffer.append('\\');
                                    tagBuffer.append('n');
                                    continue;
                                }
                                if (ch == '\r' && escapeForJavascript)
                                {
                                    tagBuffer.append('\\');
                                    tagBuffer.append('r');
                                    continue;
                                }
                                break;
                            }
                            if (tagName != null)
                            {
                                attrBuffer.setLength(0);
                                attrName = null;
                                beginning = -1;
                                i -= 1;
                                state = State.ATTR_NAME;
                                continue;
                            }
                            if (beginning == -1)
                            {
                                beginning = i;
                            }
                            break;
                    }
                    if (ch == '"' && escapeForHtmlAttribute)
                    {
                        tagBuffer.append(ENTITY_QUOTE);
                        continue;
                    }
                    if (ch == '\'' && escapeForHtmlAttribute)
                    {
                        tagBuffer.append(ENTITY_APOSTROPHE);
                        continue;
                    }

                    tagBuffer.append(ch);
                    continue;
                case ATTR_NAME:
                    switch (ch)
                    {
                        // Backslashes and quotes in attribute names get the same escapes as in
                        // text.
                        case '\\':
                            if (escapeForJavascript)
                            {
                                attrBuffer.append('\\');
                            }
                            break;
                        case '"':
                            if (escapeForJavascript)
                            {
                                attrBuffer.append('\\');
                            }
                            if (escapeForHtmlAttribute)
                            {
                                attrBuffer.append(ENTITY_QUOTE);
                                continue;
                            }
                            break;
                        case '\'':
                            if (escapeForJavascript)
                            {
                                attrBuffer.append('\\');
                            }
                            if (escapeForHtmlAttribute)
                            {
                                attrBuffer.append(ENTITY_APOSTROPHE);
                                continue;
                            }
                            break;
                        case '/':
                        case '<':
                        case '>':
                            if (attrBuffer.length() > 0)
                            {
                                tagBuffer.append(attrBuffer);
                                attrBuffer.setLength(0);
                                attrName = null;
                            }
                            state = State.TAG;
                            beginning = -1;
                            i -= 1;
                            continue;
                        // When the name ends at '=', an a tag's target or href name sets its flag
                        // before the value is known; the href flag may be cleared once the value
                        // has been read.
                        case '=':
                            if (attrName == null)
                            {
                                attrName = beginning == -1 ? "" : html.substring(beginning, i);
                                if (tagName.equalsIgnoreCase("a"))
                                {
                                    if (attrName.equalsIgnoreCase("target"))
                                    {
                                        anchorHadTarget = true;
                                    }
                                    else if (attrName.equalsIgnoreCase("href"))
                                    {
                                        anchorHadHref = true;
                                    }
                                }
                            }
                            i -= 1;
                            state = State.ATTR_EQUAL;
                            continue;
                        default:
                            // A blank after the name records it the same way, for names followed
                            // by spaces before their '='.
                            if (Character.isWhitespace(ch))
                            {
                                if (beginning != -1 && attrName == null)
                                {
                                    attrName = html.substring(beginning, i);
                                    if (tagName.equalsIgnoreCase("a"))
                                    {
                                        if (attrName.equalsIgnoreCase("target"))
                                        {
                                            anchorHadTarget = true;
                                        }
                                        else if (attrName.equalsIgnoreCase("href"))
                                        {
                                            anchorHadHref = true;
                                        }
                                    }
                                    state = State.ATTR_EQUAL;
                                }
                                else if (attrName != null)
                                {
                                    state = State.ATTR_EQUAL;
                                }
                                if (ch == '\n' && escapeForJavascript)
                                {
                                    attrBuffer.append('\\');
                                    attrBuffer.append('n');
                                    continue;
                                }
                                if (ch == '\r' && escapeForJavascript)
                                {
                                    attrBuffer.append('\\');
                                    attrBuffer.append('r');
                                    continue;
                                }
                            }
                            else if (beginning == -1)
                            {
                                beginning = i;
                            }
                            break;
                    }
                    attrBuffer.append(ch);
                    continue;
                case ATTR_EQUAL:
                    // Between the name and '=', quotes and backslashes are escaped as elsewhere in
                    // the tag.
                    switch (ch)
                    {
                        case '"':
                            if (escapeForJavascript)
                            {
                                attrBuffer.append('\\');
                            }
                            if (escapeForHtmlAttribute)
                            {
                                attrBuffer.append(ENTITY_QUOTE);
                                continue;
                            }
                            break;
                        case '\'':
                            if (escapeForJavascript)
                            {
                                attrBuffer.append('\\');
                            }
                            if (escapeForHtmlAttribute)
                            {
                                attrBuffer.append(ENTITY_APOSTROPHE);
                                continue;
                            }
                            break;
                        case '\\':
                            if (escapeForJavascript)
                            {
                                attrBuffer.append('\\');
                            }
                            break;
                        // '=' is kept in attrBuffer, and the value starts after it.
                        case '=':
                            beginning = i + 1;
                            state = State.ATTR_VALUE;
                            break;
                        default:
                            // A non-blank other than '=' means the attribute had no value. The
                            // attribute is written, and the character is read again in TAG.
                            if (!Character.isWhitespace(ch))
                            {
                                if (attrBuffer.length() > 0)
                                {
                                    tagBuffer.append(attrBuffer);
                                    attrBuffer.setLength(0);
                                    attrName = null;
                                }
                                state = State.TAG;
                                beginning = -1;
                                i -= 1;
                                continue;
                            }
                            break;
                    }
                    attrBuffer.append(ch);
                    continue;
                case ATTR_VALUE:
                    switch (ch)
                    {
                        // A newline inside a quoted value, or before the value starts, goes
                        // straight into attrBuffer. The pending value is flushed first so the
                        // characters stay in order.
                        case '\n':
                            if (!html.substring(beginning, i).trim().isEmpty() &&
                                    quote == 0)
                            {
                                break;
                            }
                            appendValueToAttr(attrBuffer, valueBuffer, tagName, attrName);
                            if (escapeForJavascript)
                            {
                                attrBuffer.append('\\');
                                attrBuffer.append('n');
                            }
                            else
                            {
                                attrBuffer.append('\n');
                            }
                            continue;
                        // For JavaScript, a carriage return is written escaped into attrBuffer
                        // after the value is flushed; otherwise it stays in the value.
                        case '\r':
                            if (escapeForJavascript)
                            {
                                appendValueToAttr(attrBuffer, valueBuffer, tagName, attrName);
                                attrBuffer.append('\\');
                                attrBuffer.append('r');
                                continue;
                            }
                            valueBuffer.append(ch);
                            continue;
                        case ' ':
                        case '\t':
                        case '<':
                        case '>':
                            // Blanks, tabs, '<' and '>' end an unquoted value once it has
                            // non-blank content; inside quotes or before the value they are kept.
                            if (!html.substring(beginning, i).trim().isEmpty() &&
                                    quote == 0)
                            {
                                break;
                            }
                            valueBuffer.append(ch);
                            continue;
                        case '\\':
                            if (escapeForJavascript)
                            {
                                valueBuffer.append('\\');
                            }
                            valueBuffer.append(ch);
                            continue;
                        case '\'':
                        case '"':
                            // Closing quote. An event attribute is dropped whole: attrBuffer is
                            // cleared without being written. For any other attribute, leading
                            // blanks and control characters are skipped, and the raw value is
                            // tested with isJavascript, which decodes references itself.
                            if (ch == quote)
                            {
                                final String lowerCaseAttrName = attrName.toLowerCase();
                                if (!htmlEventAttributes.contains(lowerCaseAttrName))
                                {
                                    while (beginning < length && html.charAt(beginning) <= ' ')
                                    {
                                        beginning += 1;
                                    }
                                    appendValueToAttr(attrBuffer, valueBuffer, tagName, attrName);
                                    if (!htmlURLAttributes.contains(lowerCaseAttrName) ||
                                        !isJavascript(html.substring(beginning, i)))
                                    {
                                        // A kept href starting with '#' is an in-page link, so the
                                        // anchor is not given a target.
                                        if (lowerCaseAttrName.equals("href") && html.charAt(beginning) == '#')
                                        {
                                            anchorHadHref = false;
                                        }
                                        tagBuffer.append(attrBuffer);
                                        if (escapeForJavascript)
                                        {
                                            tagBuffer.append('\\');
                                        }
                                        // The closing quote is written in the same form as the
                                        // opening one: a backslash first for JavaScript, and an
                                        // entity when escaping for attributes.
                                        if (ch == '"' && escapeForHtmlAttribute)
                                        {
                                            tagBuffer.append(ENTITY_QUOTE);
                                        }
                                        else if (ch == '\'' && escapeForHtmlAttribute)
                                        {
                                            tagBuffer.append(ENTITY_APOSTROPHE);
                                        }
                                        else
                                        {
                                            tagBuffer.append(ch);
                                        }
                                    }
                                    else if (tagName.equalsIgnoreCase("a") &&
                                            lowerCaseAttrName.equals("href"))
                                    {
                                        // A javascript href is dropped, and the anchor loses its
                                        // href flag so no target is added.
                                        anchorHadHref = false;
                                    }
                                }
                                valueBuffer.setLength(0);
                                quote = 0;
                                beginning = -1;
                                attrBuffer.setLength(0);
                                attrName = null;
                                state = State.TAG;
                                continue;
                            }
                            // Opening quote. Value characters read before it, such as blanks after
                            // '=', are flushed, and the quote is written to attrBuffer.
                            if (quote == 0)
                            {
                                quote = ch;
                                beginning = i + 1;
                                appendValueToAttr(attrBuffer, valueBuffer, tagName, attrName);
                                if (escapeForJavascript)
                                {
                                    attrBuffer.append('\\');
                                }
                                if (ch == '"' && escapeForHtmlAttribute)
                                {
                                    attrBuffer.append(ENTITY_QUOTE);
                                    continue;
                                }
                                if (ch == '\'' && escapeForHtmlAttribute)
                                {
                                    attrBuffer.append(ENTITY_APOSTROPHE);
                                    continue;
                                }

                                attrBuffer.append(ch);
                                continue;
                            }
                            // The other kind of quote inside the value is escaped and kept.
                            if (escapeForJavascript)
                            {
                                valueBuffer.append('\\');
                            }
                            if (ch == '"' && escapeForHtmlAttribute)
                            {
                                valueBuffer.append(ENTITY_QUOTE);
                                continue;
                            }
                            if (ch == '\'' && escapeForHtmlAttribute)
                            {
                                valueBuffer.append(ENTITY_APOSTROPHE);
                                continue;
                            }

                            valueBuffer.append(ch);
                            continue;
                        default:
                            valueBuffer.append(ch);
                            continue;
                    }
                    // An unquoted value has ended. It is flushed, and the attribute is written
                    // unless it is an event attribute or a URL attribute holding a javascript URL;
                    // the terminator is then read again in TAG.
                    appendValueToAttr(attrBuffer, valueBuffer, tagName, attrName);
                    if (attrBuffer.length() > 0)
                    {
                        final String lowerCaseAttrName = attrName.toLowerCase();
                        if (!htmlEventAttributes.contains(lowerCaseAttrName) &&
                                (!htmlURLAttributes.contains(lowerCaseAttrName) ||
                                        !isJavascript(html.substring(beginning, i))))
                        {
                            tagBuffer.append(attrBuffer);
                        }
                        else if (tagName.equalsIgnoreCase("a") && lowerCaseAttrName.equals("href"))
                        {
                            anchorHadHref = false;
                        }
                        attrBuffer.setLength(0);
                        attrName = null;
                    }
                    if (ch == '<')
                    {
                        // Possible error.
                        state = State.TEXT;
                    }
                    else
                    {
                        state = State.TAG;
                    }
                    beginning = -1;
                    i -= 1;
                    continue;
                case DIRECTIVE:
                    // '<![CDATA[' or '<!--' followed by at least one more character is copied and
                    // scanned to its terminator. The '<' was already written in TAG.
                    if (ch == '!')
                    {
                        if (length - i - 1 > CDATA_START.length() && html.regionMatches(i + 1, CDATA_START,
                                0, CDATA_START.length()))
                        {
                            buffer.append(ch);
                            buffer.append(CDATA_START);
                            i += CDATA_START.length();
                            // Outside SVG and MathML a browser ends a CDATA section at the first '>'.
                            tagName = ">";
                            directiveEndTrigger = tagName.charAt(0);
                            state = State.DIRECTIVE_END;
                            continue;
                        }
                        if (length - i - 1 > COMMENT_START.length() && html.regionMatches(i + 1, COMMENT_START,
                                0, COMMENT_START.length()))
                        {
                            buffer.append(ch);
                            // The dashes of the start are read again, as a browser ends <!--> and <!---> there.
                            tagName = COMMENT_END;
                            directiveEndTrigger = tagName.charAt(0);
                            state = State.DIRECTIVE_END;
                            continue;
                        }
                        // Any other '!' directive is copied up to and including its first '>'.
                        break;
                    }
                    if (ch == '>')
                    {
                        state = State.TEXT;
                    }
                    break;
                case DIRECTIVE_END:
                    // The terminator is compared when its first character comes up; a match is
                    // written and text resumes after it. A '-' that does not complete a comment
                    // terminator is copied as content.
                    if (ch == directiveEndTrigger)
                    {
                        // A browser also ends a comment at --!>.
                        if (tagName.equals(COMMENT_END) && html.startsWith("--!>", i))
                        {
                            tagName = "--!>";
                        }
                        final int tagLength = tagName.length();
                        if (length - i >= tagLength && html.regionMatches(i, tagName, 0, tagLength))
                        {
                            buffer.append(tagName);
                            tagName = null;
                            state = State.TEXT;
                            i += tagLength - 1;
                            continue;
                        }
                        break;
                    }
                    // Directive content is copied; for JavaScript, line ends and quotes get
                    // backslash escapes.
                    if (escapeForJavascript)
                    {
                        switch (ch)
                        {
                            case '\n':
                                buffer.append('\\');
                                buffer.append('n');
                                continue;
                            case '\r':
                                buffer.append('\\');
                                buffer.append('r');
                                continue;
                            case '"':
                            case '\'':
                                buffer.append('\\');
                                buffer.append(ch);
                                continue;
                        }
                    }
                    //normal output (outside switch)
                    break;
                // Skips as in toPlainText: nothing of the element is written, up to the '>' of its
                // end tag.
                case DISCARD:
                    if (ch == '<')
                    {
                        final int tagLength = tagName.length();
                        if (length - i - 1 > tagLength + 1 && html.charAt(i + 1) == '/' && html.regionMatches(true, i + 2, tagName, 0, tagLength))
                        {
                            state = State.DISCARD_END;
                            i += tagLength;
                        }
                    }
                    continue;
                case DISCARD_END:
                    if (ch == '>')
                    {
                        tagName = null;
                        state = State.TEXT;
                    }
                    continue;
                default:
                    break;
            }

            buffer.append(ch);
        }
        return buffer.toString();
    }

    /**
     * Flushes valueBuffer into attrBuffer and empties it. For an a tag's target, a pending piece
     * that equals _top, _self or _parent after trimming, in any case, is replaced by _blank, so
     * target="_TOP" becomes target="_blank".
     */
    private static void appendValueToAttr(final StringBuilder attrBuffer, final StringBuilder valueBuffer,
            final String tagName, final String attrName)
    {
        if (valueBuffer.length() > 0)
        {
            if (tagName.equalsIgnoreCase("a") && attrName.equalsIgnoreCase("target"))
            {
                final String target = valueBuffer.toString().trim().toLowerCase();
                if (target.equals("_top") || target.equals("_self") || target.equals("_parent"))
                {
                    attrBuffer.append("_blank");
                    valueBuffer.setLength(0);
                }
            }
            attrBuffer.append(valueBuffer);
            valueBuffer.setLength(0);
        }
    }

    /**
     * Checks if a URL attribute value starts with javascript as a browser reads it: character references are
     * decoded, leading blanks and any tab or line end are skipped.
     *
     * @param value attribute value
     * @return true if the value is a javascript URL
     */
    private static boolean isJavascript(final String value)
    {
        // Collects at most ten significant characters as a browser would read them and compares
        // them with 'javascript', ignoring case. 'JavaScript:x', ' java&#9;script:x' and
        // '&#106;avascript:x' all return true, and a value only has to start with the word.
        final StringBuilder buffer = new StringBuilder();
        final int length = value.length();
        for (int i = 0; i < length && buffer.length() < JAVASCRIPT.length(); i += 1)
        {
            int ch = value.charAt(i);
            // The named tab and newline references are skipped whole; i lands on their ';'.
            if (value.startsWith("&Tab;", i) || value.startsWith("&NewLine;", i))
            {
                i = value.indexOf(';', i);
                continue;
            }
            if (value.startsWith("&#", i))
            {
                // '&#x' or '&#X' selects hex; otherwise the digits are decimal.
                final int radix = i + 2 < length && (value.charAt(i + 2) == 'x' || value.charAt(i + 2) == 'X') ?
                        16 : 10;
                final int start = radix == 16 ? i + 3 : i + 2;
                int end = start;
                int code = 0;
                while (end < length && Character.digit(value.charAt(end), radix) != -1)
                {
                    // The code is capped at 65535 while digits are read, so a long run of digits
                    // cannot overflow an int.
                    code = Math.min(code * radix + Character.digit(value.charAt(end), radix), Character.MAX_VALUE);
                    end += 1;
                }
                // When digits were read, the decoded code replaces the '&', and i moves to the ';'
                // if present or to the last digit, so a reference without ';' still counts. '&#'
                // with no digits keeps the '&' as a plain character.
                if (end > start)
                {
                    ch = code;
                    i = end < length && value.charAt(end) == ';' ? end : end - 1;
                }
            }
            // Tabs and line ends are ignored anywhere, and spaces and control characters are
            // ignored before the first kept character.
            if (ch == '\t' || ch == '\n' || ch == '\r' || (ch <= ' ' && buffer.length() == 0))
            {
                continue;
            }
            buffer.append((char) ch);
        }
        return buffer.toString().equalsIgnoreCase(JAVASCRIPT);
    }

    /**
     * Appends target="_blank", with a separating blank if the buffer does not already end in
     * whitespace. The quotes match the escaping of the rest of the tag: a backslash first for
     * JavaScript, and &quot; instead of the quote for attributes. The buffer must be non-empty;
     * each call passes text that starts with '<'.
     */
    private static void addTargetAttribute(final StringBuilder buffer, final boolean escapeForJavascript, final boolean escapeForHtmlAttribute)
    {
        if (!Character.isWhitespace(buffer.charAt(buffer.length() - 1)))
        {
            buffer.append(' ');
        }
        buffer.append("target=");

        if (escapeForJavascript)
        {
            buffer.append('\\');
        }
        if (escapeForHtmlAttribute)
        {
            buffer.append(ENTITY_QUOTE);
        }
        else
        {
            buffer.append('"');
        }
        buffer.append("_blank");
        if (escapeForJavascript)
        {
            buffer.append('\\');
        }
        if (escapeForHtmlAttribute)
        {
            buffer.append(ENTITY_QUOTE);
        }
        else
        {
            buffer.append('"');
        }
    }

    /**
     * Decodes the text between '&' and ';': amp, quot, lt and gt, plus decimal '#65' and hex
     * '#x41', which both give 'A'. Anything else is written back as '&text;', including other
     * names such as nbsp, malformed numbers and codes above 65535. The decoded character goes
     * through appendReplacement, so with attribute escaping '&quot;' comes out as '&quot;' again.
     */
    private static void appendReference(final StringBuilder buffer, final String text,
            final boolean escapeForHtmlAttribute)
    {
        int value = -1;
        if (text.equals("amp"))
        {
            value = '&';
        }
        else if (text.equals("quot"))
        {
            value = '"';
        }
        else if (text.equals("lt"))
        {
            value = '<';
        }
        else if (text.equals("gt"))
        {
            value = '>';
        }
        else if (text.length() > 0 && text.charAt(0) == '#')
        {
            final int length = text.length();
            // The body may be '#' plus up to five characters, such as '#65535' or '#xFFFF';
            // '#128512' is too long and comes back unchanged. An upper-case 'X' counts as hex only
            // with digits after it, so '#X' alone fails to parse and is written back.
            if (length > 1 && length <= MAX_CHARNUM_LENGTH + 1)
            {
                try
                {
                    if (text.charAt(1) == 'x' || (text.charAt(1) == 'X' && length > 2))
                    {
                        value = Integer.parseInt(text.substring(2), 16);
                    }
                    else
                    {
                        value = Integer.parseInt(text.substring(1), 10);
                    }
                }
                catch (final NumberFormatException exception)
                {
                    // Not a number; the reference is written back as it was.
                }
            }
        }
        // value stays -1 for unknown names and unparsable numbers, so both are written back as
        // they were.
        if (value < 0 || value > Character.MAX_VALUE)
        {
            buffer.append('&');
            buffer.append(text);
            buffer.append(';');
        }
        else
        {
            appendReplacement(buffer, escapeForHtmlAttribute, (char) value);
        }
    }

    /**
     * HTML-escapes possible HTML chars: &, ", '. All other chars are treated as non HTML chars
     *
     * @param buffer buffer which receives the result
     * @param escapeForHtmlAttribute argument saying if HTML escaping needs to be done
     * @param value value to be added or escaped if it is HTML char
     */
    private static void appendReplacement(final StringBuilder buffer, final boolean escapeForHtmlAttribute, final char value)
    {
        // With attribute escaping, '&', the double quote and the apostrophe become entities; '<',
        // '>' and every character without the flag are written as they are.
        if (escapeForHtmlAttribute && value == '&')
        {
            buffer.append(ENTITY_AMPERSAND);
        }
        else if (escapeForHtmlAttribute && value == '"')
        {
            buffer.append(ENTITY_QUOTE);
        }
        else if (escapeForHtmlAttribute && value == '\'')
        {
            buffer.append(ENTITY_APOSTROPHE);
        }
        else
        {
            buffer.append(value);
        }
    }

    /**
     * A value shorter than the pattern gives a negative offset, for which regionMatches returns
     * false instead of throwing.
     */
    private static boolean endsWithIgnoreCase(final String value, final String pattern)
    {
        final int patternLength = pattern.length();
        return value.regionMatches(true, value.length() - patternLength, pattern, 0, patternLength);
    }

    /**
     * Sets mode used to test HTML cleanup.
     *
     * @param value given test mode
     */
    public static void unittestIsHtmlForceAlwaysText(final boolean value)
    {
        // Forcing text clears the HTML flag so isHtml's earlier check cannot win; passing false
        // clears both flags.
        testAlwaysText = value;
        testAlwaysHtml = false;
    }

    /**
     * Sets mode used for HTML cleanup unit testing.
     *
     * @param value given test mode
     */
    public static void unittestIsHtmlForceAlwaysHtml(final boolean value)
    {
        // Forcing HTML clears the text flag; passing false clears both flags.
        testAlwaysHtml = value;
        testAlwaysText = false;
    }

    /**
     * 1 plus the ten digits of Integer.MAX_VALUE, so 11: toPlainText gives up on a reference when
     * a 13th character after '&' is not ';'. It is read only while toPlainText runs, after class
     * initialization has set it.
     */
    private static final int CHAR_REF_MAX_LENGTH = 1 + Integer.toString(Integer.MAX_VALUE).length();

}
