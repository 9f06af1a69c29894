/*
 * Reads all of standard input as UTF-8, picks a RichText method by the first argument, and prints
 * what that method returns for the text. Later arguments supply the method's boolean flags in
 * order. A missing or unknown method name prints usage and exits with status 2.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import psdi.util.RichText;

/**
 * Reads all of standard input and prints what the RichText method named by the first argument returns for it; the
 * remaining arguments are that method's boolean flags, in order.
 */
public class RichTextExample
{
    public static void main(final String[] args) throws IOException
    {
        final String input = readAll(System.in);
        // With no arguments the name is empty, so it matches no branch and falls through to usage
        // instead of throwing.
        final String method = args.length > 0 ? args[0] : "";
        if (method.equals("isHtml"))
        {
            System.out.println(RichText.isHtml(input));
        }
        else if (method.equals("cleanValue"))
        {
            System.out.println(RichText.cleanValue(input, flag(args, 1), flag(args, 2)));
        }
        else if (method.equals("cleanHtml"))
        {
            System.out.println(RichText.cleanHtml(input, flag(args, 1), flag(args, 2)));
        }
        else if (method.equals("cleanText"))
        {
            System.out.println(RichText.cleanText(input, flag(args, 1)));
        }
        else if (method.equals("toPlainText"))
        {
            System.out.println(RichText.toPlainText(input, flag(args, 1)));
        }
        else
        {
            System.err.println("usage: RichTextExample isHtml|cleanValue|cleanHtml|cleanText|toPlainText [flags] < input");
            System.exit(2);
        }
    }

    private static boolean flag(final String[] args, final int index)
    {
        // Absent or non-"true" flags count as false: with args {"cleanText"} and index 1, length 1
        // is not greater than 1, so false. parseBoolean ignores case, so "TRUE" gives true, while
        // "yes" gives false.
        return args.length > index && Boolean.parseBoolean(args[index]);
    }

    private static String readAll(final InputStream stream) throws IOException
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] chunk = new byte[8192];
        int count;
        // Only the first count bytes of each read are copied, since a read may fill less than the
        // chunk.
        while ((count = stream.read(chunk)) != -1)
        {
            bytes.write(chunk, 0, count);
        }
        // Decoding once at the end keeps multi-byte UTF-8 characters whole when they span chunk
        // boundaries.
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
