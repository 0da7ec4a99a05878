/*
 * Stand-in for the app's native story engine and renderer (libJNI.so), which can't be had here.
 * It tells no story and draws nothing: each native method of LBSurfaceView answers with a plain
 * value that lets the Java code run, and what the engine is told (gotoPage, changeSettings,
 * touches) is logged through android.util.Log under the tag "JNI". It prints nothing itself.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNIEXPORT JNICALL Java_com_tellelor_Sampler_LBSurfaceView_##name

static const char *PRODUCT_PREFIX = "tortoise";
static const int PAGE_COUNT = 3;
/* Each language's button text and its settings JSON. */
static const char *LANGUAGES[] = {
	"English", "{\"language\":\"en\"}",
	"Deutsch", "{\"language\":\"de\"}",
};
#define LANGUAGE_COUNT (int)(sizeof LANGUAGES / sizeof *LANGUAGES / 2)
static const char *PRODUCTS[] = {
	"arthursbd", "arthurstt", "harry", "inafight", "monster", "ruffsbone", "tortoise",
};
static char cache_path[4096];

static void log_info(JNIEnv *env, const char *what, const char *detail)
{
	char message[1024];
	snprintf(message, sizeof message, "%s %s", what, detail);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "JNI"),
		(*env)->NewStringUTF(env, message));
}

static void log_string(JNIEnv *env, const char *what, jstring value)
{
	const char *text = (*env)->GetStringUTFChars(env, value, NULL);
	log_info(env, what, text);
	(*env)->ReleaseStringUTFChars(env, value, text);
}

static jboolean log_touch(JNIEnv *env, const char *what, jint x, jint y)
{
	char point[32];
	snprintf(point, sizeof point, "%d,%d", x, y);
	log_info(env, what, point);
	return JNI_TRUE;
}

typedef struct { char *text; size_t length, size; } buffer;

static void put(buffer *out, const char *text, size_t count)
{
	if (out->length + count + 1 > out->size)
	{
		out->size = (out->length + count + 1) * 2;
		out->text = realloc(out->text, out->size);
	}
	memcpy(out->text + out->length, text, count);
	out->length += count;
	out->text[out->length] = 0;
}

/* Fills the template once per row, each key replaced by the row's value in the same place. */
static jstring fill_rows(JNIEnv *env, jstring template, const char **keys, int key_count,
	const char **rows, int row_count)
{
	const char *text = (*env)->GetStringUTFChars(env, template, NULL);
	buffer out = {0};
	put(&out, "", 0);
	for (int row = 0; row < row_count; row++)
	{
		const char *at = text;
		while (*at)
		{
			int key = 0;
			while (key < key_count && strncmp(at, keys[key], strlen(keys[key])) != 0)
				key++;
			if (key == key_count)
				put(&out, at++, 1);
			else
			{
				const char *value = rows[row * key_count + key];
				put(&out, value, strlen(value));
				at += strlen(keys[key]);
			}
		}
	}
	(*env)->ReleaseStringUTFChars(env, template, text);
	jstring result = (*env)->NewStringUTF(env, out.text);
	free(out.text);
	return result;
}

static void put32(unsigned char *at, unsigned int value)
{
	for (int i = 0; i < 4; i++)
		at[i] = (value >> (8 * i)) & 0xff;
}

/* A plain 24-bit bitmap of one colour, a shade for each page. */
static void write_thumbnail(int page)
{
	enum { WIDTH = 32, HEIGHT = 24, DATA = WIDTH * 3 * HEIGHT };
	unsigned char header[54] = {'B', 'M'};
	put32(header + 2, sizeof header + DATA);
	put32(header + 10, sizeof header);
	put32(header + 14, 40);
	put32(header + 18, WIDTH);
	put32(header + 22, HEIGHT);
	header[26] = 1;
	header[28] = 24;
	put32(header + 34, DATA);
	char path[sizeof cache_path + 32];
	snprintf(path, sizeof path, "%s/page%d.bmp", cache_path, page);
	FILE *file = fopen(path, "wb");
	if (file == NULL)
		return;
	fwrite(header, 1, sizeof header, file);
	unsigned char pixel[3] = {0xc0, (unsigned char)(0x30 * page), 0x40}; /* blue, green, red */
	for (int i = 0; i < WIDTH * HEIGHT; i++)
		fwrite(pixel, 1, 3, file);
	fclose(file);
}

jint FN(jniOnCreate)(JNIEnv *env, jobject view, jobject assetManager, jstring cachePath,
	jint screenWidth, jint screenHeight)
{
	const char *path = (*env)->GetStringUTFChars(env, cachePath, NULL);
	snprintf(cache_path, sizeof cache_path, "%s", path);
	(*env)->ReleaseStringUTFChars(env, cachePath, path);
	return 0;
}

jstring FN(jniGetProductPrefix)(JNIEnv *env, jobject view)
{
	return (*env)->NewStringUTF(env, PRODUCT_PREFIX);
}

jint FN(jniGetPageCount)(JNIEnv *env, jobject view)
{
	return PAGE_COUNT;
}

/* Writes a thumbnail for each page; 1 says that there is an end page. */
jint FN(jniBuildPageIndex)(JNIEnv *env, jobject view, jint pageCount)
{
	for (int page = 1; page <= pageCount; page++)
		write_thumbnail(page);
	return 1;
}

jint FN(jniGetLanguageCount)(JNIEnv *env, jobject view)
{
	return LANGUAGE_COUNT;
}

jstring FN(jniBuildLanguageIndex)(JNIEnv *env, jobject view, jstring template)
{
	static const char *keys[] = {"[language]", "[settings]"};
	return fill_rows(env, template, keys, 2, LANGUAGES, LANGUAGE_COUNT);
}

jstring FN(jniGetBooksContent)(JNIEnv *env, jobject view, jstring template)
{
	static const char *keys[] = {"[product]"};
	return fill_rows(env, template, keys, 1, PRODUCTS, sizeof PRODUCTS / sizeof *PRODUCTS);
}

void FN(jniGotoPage)(JNIEnv *env, jobject view, jstring page)
{
	log_string(env, "gotoPage", page);
}

void FN(jniChangeSettings)(JNIEnv *env, jobject view, jstring settings)
{
	log_string(env, "changeSettings", settings);
}

jboolean FN(jniOnTouchDown)(JNIEnv *env, jobject view, jint x, jint y)
{
	return log_touch(env, "touchDown", x, y);
}

jboolean FN(jniOnTouchMove)(JNIEnv *env, jobject view, jint x, jint y)
{
	return log_touch(env, "touchMove", x, y);
}

jboolean FN(jniOnTouchUp)(JNIEnv *env, jobject view, jint x, jint y)
{
	return log_touch(env, "touchUp", x, y);
}

/* Keys are left to the activity, so that Back reaches it. */
jboolean FN(jniOnKeyDown)(JNIEnv *env, jobject view, jint keyCode)
{
	return JNI_FALSE;
}

jboolean FN(jniOnCreateBuffer)(JNIEnv *env, jobject view)
{
	return JNI_TRUE;
}

void FN(jniOnDestroy)(JNIEnv *env, jobject view) {}
void FN(jniOnPause)(JNIEnv *env, jobject view) {}
void FN(jniOnResume)(JNIEnv *env, jobject view) {}
jint FN(jniTrylockSurface)(JNIEnv *env, jobject view) { return 0; }
jint FN(jniLockSurface)(JNIEnv *env, jobject view) { return 0; }
jint FN(jniUnlockSurface)(JNIEnv *env, jobject view) { return 0; }
