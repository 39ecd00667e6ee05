/*
 * Turns each source folder into one packed output file. main reads every file of a folder, sends
 * .txt text to textTable and any other file through tokens and then bytes, and stores the result
 * at the index taken from the file name. Once a folder is read, main writes a header of
 * little-endian offsets followed by the entries. bytes calls itself for bracketed groups, and
 * every level advances one shared cursor. number, checkByte and writeLittle turn the parsed
 * numbers into the bytes the other methods write.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Build step: packs the readable data of src/main/data into the game's resource files.
 *
 * Each folder (s0..s13, t0, d0, n0, r0) becomes one file of the same name: u16 LE count N, N u32 LE
 * offsets, then the entries back to back; entry i is the file NN.txt or NN.dat, a missing file is
 * an empty entry. A .txt file is a text table: lines "index text" ("count n" sets the count, "#"
 * starts a comment, "\n" is a line break), written as s16 LE count and zero-terminated strings.
 * A .dat file is a list of byte tokens: 12, -3, 0x1F one byte; h:n 16 bits, i:n 32 bits, l:n 64 bits
 * (little endian); "text" ASCII; hex:0A0B raw; n*v n bytes v; n*( ... ) n copies; { ... } the bytes
 * prefixed by their length; "#" starts a comment.
 *
 * Usage: java Pack.java SOURCE_DIR OUTPUT_DIR
 */
public class Pack
{
    /**
     * Takes two arguments, the source folder and the output folder; only subfolders of the source
     * folder are packed, and loose files beside them are ignored.
     */
    public static void main(String[] args) throws IOException
    {
        File[] dirs = new File(args[0]).listFiles(File::isDirectory);
        new File(args[1]).mkdirs();
        for(File dir : dirs)
        {
            List<byte[]> entries = new ArrayList<>();
            for(File file : dir.listFiles())
            {
                String name = file.getName();
                int dot = name.lastIndexOf('.');
                // The index is the part of the name before the last dot, so 07.dat and 7.txt both
                // land at index 7, and whichever the listing returns later replaces the other.
                int index = Integer.parseInt(name.substring(0, dot));
                // ISO-8859-1 maps every byte to one char and back, so bytes above 127 in a source
                // reach the output unchanged.
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
                byte[] entry;
                try
                {
                    entry = name.endsWith(".txt") ? textTable(text) : bytes(tokens(text), new int[1], false);
                }
                catch(RuntimeException e)
                {
                    // Parse errors such as a bad number, an unterminated string or a token that
                    // runs out are rethrown with the file path, so the failing source can be
                    // found.
                    throw new IOException(file + ": " + e.getMessage(), e);
                }
                // Gaps left by unused numbers become empty entries, so the list is always as long
                // as the highest index plus one.
                while(entries.size() <= index)
                {
                    entries.add(new byte[0]);
                }
                entries.set(index, entry);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // One more offset than there are entries is written; the last one marks the end of the
            // data, so entry i spans offsets i to i+1. For entries of 3 and 5 bytes the count is 3
            // and the offsets are 0, 3, 8.
            int count = entries.size() + 1;
            // write(int) keeps only the low eight bits, so these two calls write the count as u16
            // little endian.
            out.write(count);
            out.write(count >> 8);
            // Offsets count from the first byte after the header, not from the start of the file.
            int offset = 0;
            for(int i = 0; i < count; i++)
            {
                writeLittle(out, offset, 4);
                offset += i < entries.size() ? entries.get(i).length : 0;
            }
            for(byte[] entry : entries)
            {
                out.write(entry);
            }
            // The output file takes the folder's name with no extension and replaces any earlier
            // file of that name.
            try(FileOutputStream file = new FileOutputStream(new File(args[1], dir.getName())))
            {
                out.writeTo(file);
            }
        }
    }

    /**
     * A later line for the same index overwrites an earlier one, and indexes never given stay
     * empty strings. A count line fixes how many strings are written: a smaller count drops
     * trailing strings and a larger one pads with empty ones. For "0 Hi" and "2 Yo" with no count
     * the result is 03 00, H i 00, 00, Y o 00.
     */
    private static byte[] textTable(String text)
    {
        List<String> strings = new ArrayList<>();
        // -1 means no count line was seen, so after the loop the count falls back to the number of
        // indexed strings.
        int count = -1;
        for(String line : text.split("\r?\n"))
        {
            if(line.isEmpty() || line.startsWith("#"))
            {
                continue;
            }
            int space = line.indexOf(' ');
            // Only the first space separates key from text, so the text keeps any further spaces;
            // a line with no space gets empty text.
            String key = space < 0 ? line : line.substring(0, space);
            String value = space < 0 ? "" : line.substring(space + 1);
            if(key.equals("count"))
            {
                count = Integer.parseInt(value.trim());
                continue;
            }
            int index = Integer.parseInt(key);
            while(strings.size() <= index)
            {
                strings.add("");
            }
            // The two characters backslash and n become a line break, and a doubled backslash
            // becomes a single one.
            strings.set(index, value.replace("\\n", "\n").replace("\\\\", "\\"));
        }
        if(count < 0)
        {
            count = strings.size();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeLittle(out, count, 2);
        for(int i = 0; i < count; i++)
        {
            byte[] string = (i < strings.size() ? strings.get(i) : "").getBytes(StandardCharsets.ISO_8859_1);
            out.write(string, 0, string.length);
            out.write(0);
        }
        return out.toByteArray();
    }

    /** Splits a .dat source into tokens; a quoted string stays one token with its quotes. */
    private static List<String> tokens(String text)
    {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while(i < text.length())
        {
            char c = text.charAt(i);
            if(Character.isWhitespace(c))
            {
                i++;
            }
            else if(c == '#')
            {
                while(i < text.length() && text.charAt(i) != '\n')
                {
                    i++;
                }
            }
            else if(c == '"')
            {
                // Inside quotes, backslash-n becomes a line break and a backslash before any other
                // char keeps that char, so \" puts a quote in the text. The token keeps only its
                // opening quote, which bytes uses to recognise it. An unterminated string runs
                // past the end of the text and throws.
                StringBuilder token = new StringBuilder("\"");
                for(i++; text.charAt(i) != '"'; i++)
                {
                    char d = text.charAt(i);
                    if(d == '\\')
                    {
                        d = text.charAt(++i);
                        d = d == 'n' ? '\n' : d;
                    }
                    token.append(d);
                }
                i++;
                tokens.add(token.toString());
            }
            else if(c == '{' || c == '}' || c == '(' || c == ')')
            {
                tokens.add(String.valueOf(c));
                i++;
            }
            else
            {
                int start = i;
                while(i < text.length() && !Character.isWhitespace(text.charAt(i)) && "{}()#\"".indexOf(text.charAt(i)) < 0)
                {
                    i++;
                }
                // "n*(" keeps its bracket as the next token.
                tokens.add(text.substring(start, i));
            }
        }
        return tokens;
    }

    /** Reads tokens from pos[0] up to the closing bracket (when nested) or the end. */
    private static byte[] bytes(List<String> tokens, int[] pos, boolean nested)
    {
        // pos is a one-element array, so nested calls advance the same cursor and the caller
        // resumes just after the inner group's closing bracket. At top level a closing bracket is
        // an error, and inside a group so is running out of tokens.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while(pos[0] < tokens.size())
        {
            String token = tokens.get(pos[0]++);
            if(token.equals("}") || token.equals(")"))
            {
                if(!nested)
                {
                    throw new IllegalArgumentException("unbalanced " + token);
                }
                return out.toByteArray();
            }
            if(token.equals("{"))
            {
                // A block writes its length as one byte before its contents, so { 1 2 3 } gives 03
                // 01 02 03.
                byte[] inner = bytes(tokens, pos, true);
                if(inner.length > 255)
                {
                    throw new IllegalArgumentException("block longer than 255 bytes");
                }
                out.write(inner.length);
                out.write(inner, 0, inner.length);
            }
            else if(token.startsWith("\""))
            {
                // Drops the quote marker that tokens left at the front.
                byte[] string = token.substring(1).getBytes(StandardCharsets.ISO_8859_1);
                out.write(string, 0, string.length);
            }
            else if(token.startsWith("hex:"))
            {
                String hex = token.substring(4);
                // Hex digits are read in pairs, so hex:0A0B gives 0A 0B; an odd number of digits
                // throws.
                for(int i = 0; i < hex.length(); i += 2)
                {
                    out.write(Integer.parseInt(hex.substring(i, i + 2), 16));
                }
            }
            else if(token.startsWith("h:") || token.startsWith("i:") || token.startsWith("l:"))
            {
                int size = token.charAt(0) == 'h' ? 2 : token.charAt(0) == 'i' ? 4 : 8;
                // writeLittle keeps only the low size bytes, so h:0x1234 gives 34 12 and h:-1
                // gives FF FF.
                writeLittle(out, number(token.substring(2)), size);
            }
            else if(token.endsWith("*"))
            {
                // This form must be checked before the n*v form below because both contain a star.
                // The next token must be an opening bracket, so 2*( 1 2 ) gives 01 02 01 02, and a
                // count of zero or less writes nothing.
                int times = (int)number(token.substring(0, token.length() - 1));
                if(!tokens.get(pos[0]++).equals("("))
                {
                    throw new IllegalArgumentException("expected ( after " + token);
                }
                byte[] inner = bytes(tokens, pos, true);
                for(int i = 0; i < times; i++)
                {
                    out.write(inner, 0, inner.length);
                }
            }
            else if(token.indexOf('*') > 0)
            {
                int star = token.indexOf('*');
                // The value is range-checked once before the repeat, so 3*0xFF gives FF FF FF. A
                // star at position 0 is not this form and falls through to a plain number, which
                // then fails to parse.
                int value = checkByte(number(token.substring(star + 1)));
                for(long i = number(token.substring(0, star)); i > 0; i--)
                {
                    out.write(value);
                }
            }
            else
            {
                // A plain number may be signed or unsigned: -3 gives FD.
                out.write(checkByte(number(token)));
            }
        }
        if(nested)
        {
            throw new IllegalArgumentException("missing closing bracket");
        }
        return out.toByteArray();
    }

    /**
     * A leading minus applies to both forms, so -0x10 is -16. Hex digits are read as unsigned, so
     * a full 64-bit value such as l:0xFFFFFFFFFFFFFFFF still parses.
     */
    private static long number(String token)
    {
        boolean negative = token.startsWith("-");
        String digits = negative ? token.substring(1) : token;
        long value = digits.startsWith("0x") ? Long.parseUnsignedLong(digits.substring(2), 16) : Long.parseLong(digits);
        return negative ? -value : value;
    }

    /**
     * Accepts the signed and unsigned byte ranges together and returns the byte as 0..255, so -128
     * becomes 128.
     */
    private static int checkByte(long value)
    {
        if(value < -128 || value > 255)
        {
            throw new IllegalArgumentException("byte out of range: " + value);
        }
        return (int)value & 0xFF;
    }

    /**
     * Writes the lowest byte first and drops any bits beyond size bytes.
     */
    private static void writeLittle(ByteArrayOutputStream out, long value, int size)
    {
        for(int i = 0; i < size; i++)
        {
            out.write((int)(value >> (8 * i)));
        }
    }
}
