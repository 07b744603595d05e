/*
 * STAND-IN for the native library egamepay_ext of the egame billing SDK, which cannot be had here.
 * getPayCode answers in the form "code;number;body": it reads the app's fee table, asset
 * egame_fee.txt (one "alias;number;body" per line), through the Context it is given. The body
 * sent is the table's body followed by "#" and the channel. Codes: -101 no fee data for the
 * alias (or no table), -203 a channel that is not positive.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_TABLE 65536

static int read_fee_table(JNIEnv *env, jobject context, char *out, int size)
{
	jclass ctxClass = (*env)->GetObjectClass(env, context);
	jmethodID getAssets = (*env)->GetMethodID(env, ctxClass, "getAssets", "()Landroid/content/res/AssetManager;");
	jobject assets = (*env)->CallObjectMethod(env, context, getAssets);
	jclass amClass = (*env)->GetObjectClass(env, assets);
	jmethodID open = (*env)->GetMethodID(env, amClass, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
	jstring name = (*env)->NewStringUTF(env, "egame_fee.txt");
	jobject in = (*env)->CallObjectMethod(env, assets, open, name);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return -1;
	}
	jclass inClass = (*env)->GetObjectClass(env, in);
	jmethodID read = (*env)->GetMethodID(env, inClass, "read", "([B)I");
	jmethodID close = (*env)->GetMethodID(env, inClass, "close", "()V");
	jbyteArray buffer = (*env)->NewByteArray(env, 4096);
	int total = 0;
	for (;;) {
		jint n = (*env)->CallIntMethod(env, in, read, buffer);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionClear(env);
			break;
		}
		if (n <= 0 || total + n >= size) {
			break;
		}
		(*env)->GetByteArrayRegion(env, buffer, 0, n, (jbyte *) (out + total));
		total += n;
	}
	out[total] = '\0';
	(*env)->CallVoidMethod(env, in, close);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
	}
	return total;
}

JNIEXPORT jstring JNICALL
Java_cn_egame_terminal_paysdk_ext_EgamePayExt_getPayCode(JNIEnv *env, jclass clazz, jobject context,
		jstring jalias, jlong channel)
{
	char answer[1024];
	const char *alias = (*env)->GetStringUTFChars(env, jalias, NULL);
	char *table = malloc(MAX_TABLE);
	int found = 0;

	snprintf(answer, sizeof(answer), "-101");
	if (channel <= 0) {
		snprintf(answer, sizeof(answer), "-203");
	} else if (table != NULL && alias[0] != '\0' && read_fee_table(env, context, table, MAX_TABLE) > 0) {
		char *save = NULL;
		for (char *line = strtok_r(table, "\r\n", &save); line != NULL && !found;
				line = strtok_r(NULL, "\r\n", &save)) {
			char *number = strchr(line, ';');
			if (number == NULL) {
				continue;
			}
			*number++ = '\0';
			char *body = strchr(number, ';');
			if (body == NULL || strcmp(line, alias) != 0) {
				continue;
			}
			*body++ = '\0';
			snprintf(answer, sizeof(answer), "0;%s;%s#%lld", number, body, (long long) channel);
			found = 1;
		}
	}
	free(table);
	(*env)->ReleaseStringUTFChars(env, jalias, alias);
	return (*env)->NewStringUTF(env, answer);
}
