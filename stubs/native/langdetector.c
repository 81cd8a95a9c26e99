/*
 * Stand-in for the native language detector that the Lucene plug-in loads (LangDetector.langdetect, JNI):
 * answers "LANG CHARCODE CHARSET" for a text file from its bytes. The charset is UTF-8 when the bytes are valid
 * UTF-8 with non-ASCII characters, US-ASCII when all are ASCII, else ISO-8859-1 (charcode UTF8, ASCII, LATIN1).
 * The language is the one whose common words occur most often (codes as the analyzer map names them); with the
 * option -H1 or -H2 markup (<...>) is skipped. "ERR ..." when the file cannot be read or no word is known.
 * The language database argument is not needed.
 */
#include <jni.h>
#include <ctype.h>
#include <stdio.h>
#include <string.h>

static const char *LANGS[] = {"EN", "DE", "FR", "ES", "IT", "NL", "PT", "SV", "DA", "NO", "FI"};
static const char *WORDS[] = {
    " the and of to is in that it with for this are was ",
    " der die das und ist nicht mit ein eine zu den von ",
    " le la les et est des une dans pour que qui pas ",
    " el los las y es en una por con para que del ",
    " il gli le e di che per una sono non della ",
    " de het een en van is niet dat met voor zijn ",
    " o os as e de que em um uma para com nao ",
    " och att det som en ett inte med den har ",
    " og det er en at til ikke med den som har ",
    " og det er en ikke til som med har jeg av ",
    " ja on ei se että tai kun mutta myös olla "};

JNIEXPORT jstring JNICALL
Java_com_seldevia_server_impl_fulltext_indexagent_plugins_lucene_LangDetector_langdetect(JNIEnv *env, jclass cls,
        jstring filePath, jstring database, jstring options)
{
    const char *path = (*env)->GetStringUTFChars(env, filePath, NULL);
    const char *opts = options == NULL ? "" : (*env)->GetStringUTFChars(env, options, NULL);
    int skipMarkup = strstr(opts, "-H") != NULL, inTag = 0, ascii = 1, utf8 = 1, follow = 0;
    int counts[sizeof(LANGS) / sizeof(LANGS[0])] = {0};
    char word[34], answer[64];
    int n = 0, c, i, best = -1;
    FILE *f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, filePath, path);
    if (options != NULL)
        (*env)->ReleaseStringUTFChars(env, options, opts);
    if (f == NULL)
        return (*env)->NewStringUTF(env, "ERR cannot read the file");
    while ((c = getc(f)) != EOF || n > 0) {
        if (c >= 0x80) {
            ascii = 0;
            if (follow > 0 && (c & 0xC0) == 0x80)
                follow--;
            else if (follow == 0 && (c & 0xE0) == 0xC0)
                follow = 1;
            else if (follow == 0 && (c & 0xF0) == 0xE0)
                follow = 2;
            else if (follow == 0 && (c & 0xF8) == 0xF0)
                follow = 3;
            else
                utf8 = 0;
        } else if (c != EOF && follow > 0) {
            utf8 = 0;
            follow = 0;
        }
        if (skipMarkup && c == '<')
            inTag = 1;
        if (c != EOF && !inTag && (isalpha(c) || c >= 0x80) && n < 32) {
            word[n++] = (char) tolower(c);
            continue;
        }
        if (skipMarkup && c == '>')
            inTag = 0;
        if (n > 0) {
            char key[36];
            word[n] = 0;
            snprintf(key, sizeof key, " %s ", word);
            for (i = 0; i < (int) (sizeof(LANGS) / sizeof(LANGS[0])); i++)
                if (strstr(WORDS[i], key) != NULL)
                    counts[i]++;
            n = 0;
        }
        if (c == EOF)
            break;
    }
    fclose(f);
    for (i = 0; i < (int) (sizeof(LANGS) / sizeof(LANGS[0])); i++)
        if (counts[i] > 0 && (best < 0 || counts[i] > counts[best]))
            best = i;
    if (best < 0)
        return (*env)->NewStringUTF(env, "ERR no known words");
    snprintf(answer, sizeof answer, "%s %s %s", LANGS[best], ascii ? "ASCII" : utf8 ? "UTF8" : "LATIN1",
             ascii ? "US-ASCII" : utf8 ? "UTF-8" : "ISO-8859-1");
    return (*env)->NewStringUTF(env, answer);
}
