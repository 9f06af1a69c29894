/*
 * JUnit tests for RichText's static methods. The first group gives one test per job: isHtml,
 * cleanValue, cleanHtml, cleanText and toPlainText. The second group pins the finer rules those
 * jobs rest on. The forced isHtml answers are static switches, so an @After method turns the
 * always-text switch off after each test.
 */
package psdi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class RichTextTest
{
    @After
    public void resetForcedAnswers()
    {
        // Without this, an always-text answer left on by one test would change detection in
        // whichever test runs next.
        RichText.unittestIsHtmlForceAlwaysText(false);
    }

    // One test a job.

    @Test
    public void isHtmlTellsRichTextFromPlainText()
    {
        assertTrue(RichText.isHtml("<p>x"));
        assertTrue(RichText.isHtml("line<br>line"));
        assertTrue(RichText.isHtml("a&nbsp;b"));
        assertTrue(RichText.isHtml("text" + RichText.RICH_TEXT_MARKER));
        // A lone < or > with spaces around it is not a tag, so comparisons stay plain text.
        assertFalse(RichText.isHtml("a < b and c > d"));
    }

    @Test
    public void cleanValueSendsHtmlAndTextTheirOwnWay()
    {
        assertNull(RichText.cleanValue(null, false, false));
        assertEquals("", RichText.cleanValue("", false, false));
        // HTML passes through unchanged, bare & included.
        assertEquals("<p>a&b</p>", RichText.cleanValue("<p>a&b</p>", false, false));
        // Text is escaped and a newline becomes <br />.
        assertEquals("a&lt;b<br />c", RichText.cleanValue("a<b\nc", false, false));
        // The closing tag alone makes this count as HTML, so the stray < survives.
        assertEquals("x<y = 1</p>", RichText.cleanValue("x<y = 1</p>", false, false));
    }

    @Test
    public void cleanHtmlDropsActiveContentAndKeepsTheRest()
    {
        // Script, object and embed are removed with their content, comments and CDATA stay, and a
        // link without a target gains target="_blank".
        assertEquals("<div><a href=\"http://x.y\" target=\"_blank\">x</a><!-- c --><![CDATA[d]]></div>",
                RichText.cleanHtml("<div><script>bad()</script><a href=\"http://x.y\">x</a><object>o</object>"
                        + "<embed src=\"e\">e</embed><!-- c --><![CDATA[d]]></div>", false, false));
        // Script is stripped even inside CDATA or a comment; "<!-->" closes at once, and an
        // unquoted href still gets a target.
        assertEquals("<![CDATA[a > ]]><!-->--><a href=http://x.y target=\"_blank\">x</a>",
                RichText.cleanHtml("<![CDATA[a ><script>go()</script> ]]><!--><script>go()</script>-->"
                        + "<a href=http://x.y>x</a>", false, false));
    }

    @Test
    public void cleanTextTurnsTextIntoHtml()
    {
        assertEquals("a &lt;b&gt; &amp; &quot;c&quot;<br />d",
                RichText.cleanText("a <b> & \"c\"\nd", false));
    }

    @Test
    public void toPlainTextGivesReadableText()
    {
        // Bold, italic and underline become *, / and _ markers. A link shows its text then its URL
        // in angle brackets. Script and comments vanish, and CDATA content is emitted as text.
        assertEquals("*b* /i/ _u_ link <http://a.b>\nend c<d",
                RichText.toPlainText("<b>b</b> <i>i</i> <u>u</u> <a href=\"http://a.b\">link</a><br/>"
                        + "<script>s()</script>end<!-- gone --> <![CDATA[c<d]]>", false));
        // A malformed attribute is tolerated. An image shows its alt then its src, and one without
        // a src shows alt only. Javascript links, including the &#106; form, keep only their text.
        assertEquals("y\n\nl <http://a.b> a\nb <c.png> C:\\ <d.png> pic jk",
                RichText.toPlainText("<p =x>y</p><a href=http://a.b>l</a> <img alt=\"a\nb\" src=\"c.png\"> "
                        + "<img alt=\"C:\\\" src=\"d.png\"> <img onclick=\"go()\" alt=pic> "
                        + "<a href=javascript:go()>j</a><a href=\"&#106;avascript:go()\">k</a>", false));
    }

    // The rules the jobs rest on.

    @Test
    public void forcedAnswersOverrideAndClearEachOther()
    {
        // Setting always-text after always-html wins, and it also makes cleanValue escape tags as
        // text.
        RichText.unittestIsHtmlForceAlwaysHtml(true);
        assertTrue(RichText.isHtml("plain"));
        RichText.unittestIsHtmlForceAlwaysText(true);
        assertFalse(RichText.isHtml("<p>x</p>"));
        assertEquals("&lt;p&gt;", RichText.cleanValue("<p>", false, false));
        RichText.unittestIsHtmlForceAlwaysText(false);
        assertTrue(RichText.isHtml("<p>x</p>"));
    }

    @Test
    public void toPlainTextMarksAndNestsLists()
    {
        // Items sit on their own lines, bulleted for ul and numbered for ol. A nested list indents
        // further, and text after the list starts at column zero.
        assertEquals("    * one\n    * two\n         1. a\n         2. b\nafter",
                RichText.toPlainText("<ul><li>one</li><li>two<ol><li>a</li><li>b</li></ol></li></ul>after", false));
    }

    @Test
    public void toPlainTextBreaksAndIndentsBlocks()
    {
        // Headings and blockquotes are indented four spaces and set off by blank lines.
        assertEquals("    Head\n\ntext\n\n    quoted\n\nend",
                RichText.toPlainText("<h2>Head</h2>text<blockquote>quoted</blockquote>end", false));
        // A paragraph ends with a blank line, while div, br and pre end with a single newline.
        assertEquals("one\n\ntwo\nthree\nfour\nfive\n",
                RichText.toPlainText("<p>one</p><div>two</div>three<br/>four<pre>five</pre>", false));
    }

    @Test
    public void toPlainTextDecodesCharacterReferences()
    {
        assertEquals("ABC &\"<> &copy; \u20ac\u3042\uffff &#70000; Tom & Jerry &",
                RichText.toPlainText("&#65;&#x42;&#X43; &amp;&quot;&lt;&gt; &copy; &#x20AC;&#12354;&#65535; "
                        + "&#70000; Tom & Jerry &", false));
    }

    @Test
    public void toPlainTextEscapesForHtmlAttribute()
    {
        // The true flag escapes quotes, apostrophes, & and angle brackets for an HTML attribute.
        assertEquals("&quot;x&quot; &#39;y&#39; &amp; l &lt;http://a.b&gt; pic &lt;p.png&gt; Tom &amp; Jerry\n\n",
                RichText.toPlainText("<p title=\"a\">\"x\" 'y' &amp; <a href=\"http://a.b\">l</a> "
                        + "<img src=\"p.png\" alt=\"pic\"/> Tom & Jerry</p>", true));
        assertEquals("*Tom & Jerry*", RichText.toPlainText("<b>Tom & Jerry</b>", false));
        assertEquals("it&#39;s &lt;a.png&gt;", RichText.toPlainText("<img alt=\"it's\" src=\"a.png\"/>", true));
    }

    @Test
    public void cleanHtmlDropsJavascriptLinksAndOpensLinksInNewWindow()
    {
        // Javascript URLs are removed even with a leading space or mixed case, leaving a space in
        // the tag. Fragment links get no target. _self, _TOP and _parent become _blank, while a
        // named frame is kept.
        assertEquals("<a >j</a><form ><a href=\"#top\">t</a><a href=\"/x\" target=\"_blank\">s</a>"
                + "<a href=\"/y\" target=\"_blank\">u</a><a href=\"/z\" target=\"_blank\">v</a>"
                + "<a href=\"/w\" target=\"frame\">w</a><a href=\"/q\" target=\"_blank\" />",
                RichText.cleanHtml("<a href=\"javascript:alert(1)\">j</a><form action=\" JavaScript:x()\">"
                        + "<a href=\"#top\">t</a><a href=\"/x\" target=\"_self\">s</a>"
                        + "<a href=\"/y\" target=\"_TOP\">u</a><a href=\"/z\" target=\"_parent\">v</a>"
                        + "<a href=\"/w\" target=\"frame\">w</a><a href=\"/q\"/>", false, false));
        // Unquoted and character-reference javascript URLs are removed too, in iframe src as well.
        assertEquals("<a >j</a><a >k</a><iframe ></iframe>",
                RichText.cleanHtml("<a href=javascript:go()>j</a><a href=\"&#106;avascript:go()\">k</a>"
                        + "<iframe src=\"javascript:go()\"></iframe>", false, false));
    }

    @Test
    public void cleanHtmlDropsEventHandlerAttributes()
    {
        // On* attributes go in any case or quoting, but their leading space stays.
        assertEquals("<div  id=\"i\"><img src=\"a\"  alt=\"b\"><span >s</span></div>",
                RichText.cleanHtml("<div ONCLICK='steal()' id=\"i\"><img src=\"a\" onMouseOver=\"x()\" alt=\"b\">"
                        + "<span ontouchstart=\"t()\">s</span></div>", false, false));
        // The backslash before the closing quote does not escape it.
        assertEquals("<div  id=i><a title=\"C:\\\" >y</a></div>",
                RichText.cleanHtml("<div onclick=go() id=i><a title=\"C:\\\" onclick=\"go()\">y</a></div>",
                        false, false));
    }

    @Test
    public void cleanHtmlEscapesForJavascriptAndHtmlAttribute()
    {
        // The first flag escapes quotes, apostrophes, backslashes, CR and LF for a JavaScript
        // string.
        assertEquals("<p class=\\\"c\\\">He said \\\"hi\\\", it\\'s a\\\\b\\r\\nx</p>",
                RichText.cleanHtml("<p class=\"c\">He said \"hi\", it's a\\b\r\nx</p>", true, false));
        // The second flag entity-escapes quotes, including in the added target.
        assertEquals("<p class=&quot;c&quot;>it&#39;s</p><a href=&#39;/x&#39; target=&quot;_blank&quot;>y</a>",
                RichText.cleanHtml("<p class=\"c\">it's</p><a href='/x'>y</a>", false, true));
    }

    @Test
    public void cleanTextKeepsSpacesTabsAndLineEnds()
    {
        // Space runs alternate space and &nbsp;, and a tab becomes four. CRLF gives one <br />,
        // while a lone CR is kept.
        assertEquals("a &nbsp;b &nbsp; c&nbsp; &nbsp; d<br />e\rf", RichText.cleanText("a  b   c\td\r\ne\rf", false));
        assertEquals("it\\'s a\\\\b\\r", RichText.cleanText("it's a\\b\r", true));
        // The URL is linked first, then the whole result is escaped for JavaScript.
        assertEquals("see <a href=\\\"http://x.y/it\\'s\\\">http://x.y/it\\'s</a>",
                RichText.cleanText("see http://x.y/it's", true));
    }

    @Test
    public void cleanTextLinksOnlyKnownSchemes()
    {
        // Only http, https in any case, mailto and nntp are linked. A bare "http:" or another
        // prefix stays as text.
        assertEquals("<a href=\"http://x.y/a?b=1\">http://x.y/a?b=1</a> <a href=\"HTTPS://X.Y\">HTTPS://X.Y</a> "
                + "<a href=\"mailto:a@b.c\">mailto:a@b.c</a> <a href=\"nntp:n\">nntp:n</a> "
                + "time h:mm htt:p foo:bar http: x",
                RichText.cleanText("http://x.y/a?b=1 HTTPS://X.Y mailto:a@b.c nntp:n time h:mm htt:p foo:bar http: x",
                        false));
    }
}
