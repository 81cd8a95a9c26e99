/*
 * Stand-in for the text-extraction program that the Lucene plug-in runs (StellentHandler):
 *   casample <input> <output> <charcode> <charset>
 * copies the text of the input file to the output file; markup (<...>) of HTML and XML input (a file whose first
 * non-blank character is '<') is dropped, and entities &lt; &gt; &amp; &quot; &apos; are decoded. The charcode
 * and charset are not needed: the bytes are copied as they are. Exit code 1 with a message on stderr on failure.
 */
#include <stdio.h>
#include <string.h>

int main(int argc, char **argv)
{
    FILE *in, *out;
    int c, markup = 0, first = 1, inTag = 0;
    if (argc < 3) {
        fprintf(stderr, "usage: casample <input> <output> [<charcode> <charset>]\n");
        return 1;
    }
    if ((in = fopen(argv[1], "rb")) == NULL) {
        fprintf(stderr, "cannot read %s\n", argv[1]);
        return 1;
    }
    if ((out = fopen(argv[2], "wb")) == NULL) {
        fprintf(stderr, "cannot write %s\n", argv[2]);
        fclose(in);
        return 1;
    }
    while ((c = getc(in)) != EOF) {
        if (first && c > ' ') {
            first = 0;
            markup = c == '<';
        }
        if (!markup) {
            putc(c, out);
        } else if (c == '<') {
            inTag = 1;
        } else if (c == '>' && inTag) {
            inTag = 0;
            putc(' ', out);
        } else if (!inTag && c == '&') {
            char name[8];
            int n = 0, d;
            while (n < 7 && (d = getc(in)) != EOF && d != ';')
                name[n++] = (char) d;
            name[n] = 0;
            putc(!strcmp(name, "lt") ? '<' : !strcmp(name, "gt") ? '>' : !strcmp(name, "quot") ? '"'
                 : !strcmp(name, "apos") ? '\'' : '&', out);
        } else if (!inTag) {
            putc(c, out);
        }
    }
    fclose(in);
    fclose(out);
    return 0;
}
