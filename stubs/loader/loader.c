/*
 * Stand-in for the program's native loader library (libloader), which is not part of this
 * project: it holds no licence and refuses every load. Its cipher is the identity: an encrypted
 * zip entry or data file is its plain size as 4 bytes little endian followed by the plain bytes.
 * The zip archive's comment names its type: "encrypted" or "unlicensed".
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define MAX_DATA_FILES 64

static FILE *dataFiles[MAX_DATA_FILES];

static void throwNew(JNIEnv *env, const char *className, const char *message)
{
	jclass cls = (*env)->FindClass(env, className);
	if (cls != NULL)
		(*env)->ThrowNew(env, cls, message);
}

/* Opens the named file for reading; throws FileNotFoundException and gives NULL where it can't. */
static FILE *openFile(JNIEnv *env, jstring fileName)
{
	const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
	struct stat st;
	FILE *file = NULL;
	if (stat(path, &st) == 0 && S_ISREG(st.st_mode))
		file = fopen(path, "rb");
	if (file == NULL)
		throwNew(env, "java/io/FileNotFoundException", path);
	(*env)->ReleaseStringUTFChars(env, fileName, path);
	return file;
}

/* The plain size that a stored entry or data file starts with: 4 bytes, little endian. */
static long sizeHeader(const unsigned char *header)
{
	return (long)((unsigned long)header[0] | (unsigned long)header[1] << 8
			| (unsigned long)header[2] << 16 | (unsigned long)header[3] << 24);
}

static long readSizeHeader(FILE *file)
{
	unsigned char header[4];
	if (fread(header, 1, 4, file) != 4)
		return -1;
	return sizeHeader(header);
}

/* The type that the zip archive's comment names: 1 encrypted, 2 unlicensed, else 0. */
static int zipFileType(FILE *file)
{
	unsigned char buffer[65557];
	long size, start, i;
	size_t count;
	int type = 0;
	fseek(file, 0, SEEK_END);
	size = ftell(file);
	start = size > (long)sizeof(buffer) ? size - (long)sizeof(buffer) : 0;
	fseek(file, start, SEEK_SET);
	count = fread(buffer, 1, sizeof(buffer), file);
	for (i = (long)count - 22; i >= 0; i--) {
		if (buffer[i] == 0x50 && buffer[i + 1] == 0x4b && buffer[i + 2] == 0x05 && buffer[i + 3] == 0x06) {
			size_t length = buffer[i + 20] | buffer[i + 21] << 8;
			const char *comment = (const char *)buffer + i + 22;
			if (i + 22 + (long)length > (long)count)
				break;
			if (length == 9 && memcmp(comment, "encrypted", 9) == 0)
				type = 1;
			else if (length == 10 && memcmp(comment, "unlicensed", 10) == 0)
				type = 2;
			break;
		}
	}
	return type;
}

JNIEXPORT jbyteArray JNICALL Java_com_cylavel_base_loader_NativeLoader_getBundlesInfo(JNIEnv *env, jclass cls)
{
	const char *path = getenv("LOADER_BUNDLES_INFO");
	FILE *file;
	long size;
	char *data;
	jbyteArray result = NULL;
	if (path == NULL || (file = fopen(path, "rb")) == NULL)
		return NULL;
	fseek(file, 0, SEEK_END);
	size = ftell(file);
	fseek(file, 0, SEEK_SET);
	data = size >= 0 ? malloc(size + 1) : NULL;
	if (data != NULL && fread(data, 1, size, file) == (size_t)size) {
		result = (*env)->NewByteArray(env, size);
		(*env)->SetByteArrayRegion(env, result, 0, size, (const jbyte *)data);
	}
	free(data);
	fclose(file);
	return result;
}

JNIEXPORT void JNICALL Java_com_cylavel_base_loader_NativeLoader_loadNotify(JNIEnv *env, jclass cls, jstring licPath)
{
	FILE *file = openFile(env, licPath);
	if (file == NULL)
		return;
	fclose(file);
	throwNew(env, "java/security/GeneralSecurityException", "No licence: loading is refused.");
}

JNIEXPORT jint JNICALL Java_com_cylavel_base_loader_NativeLoader_getZipFileType(JNIEnv *env, jclass cls, jstring fileName)
{
	FILE *file = openFile(env, fileName);
	int type;
	if (file == NULL)
		return 0;
	type = zipFileType(file);
	fclose(file);
	return type;
}

JNIEXPORT jboolean JNICALL Java_com_cylavel_base_loader_NativeLoader_isUnlicensedPlugin(JNIEnv *env, jclass cls, jstring pluginJarFile)
{
	const char *path = (*env)->GetStringUTFChars(env, pluginJarFile, NULL);
	FILE *file = fopen(path, "rb");
	int type = 0;
	(*env)->ReleaseStringUTFChars(env, pluginJarFile, path);
	if (file == NULL)
		return JNI_FALSE;
	type = zipFileType(file);
	fclose(file);
	return type == 2 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_cylavel_base_loader_NativeLoader_decryptZipEntry(JNIEnv *env, jclass cls, jbyteArray encrypted, jbyteArray decrypted)
{
	jsize length = (*env)->GetArrayLength(env, encrypted);
	unsigned char header[4];
	long size;
	if (length < 4) {
		throwNew(env, "java/io/InvalidObjectException", "entry too short");
		return;
	}
	(*env)->GetByteArrayRegion(env, encrypted, 0, 4, (jbyte *)header);
	size = sizeHeader(header);
	if (size != length - 4) {
		throwNew(env, "java/io/InvalidObjectException", "entry size does not match its header");
		return;
	}
	if ((*env)->GetArrayLength(env, decrypted) < size) {
		/* BufferOverflowException has no constructor that takes a message. */
		jclass overflow = (*env)->FindClass(env, "java/nio/BufferOverflowException");
		jmethodID init = (*env)->GetMethodID(env, overflow, "<init>", "()V");
		(*env)->Throw(env, (jthrowable)(*env)->NewObject(env, overflow, init));
		return;
	}
	{
		jbyte *plain = (*env)->GetByteArrayElements(env, encrypted, NULL);
		(*env)->SetByteArrayRegion(env, decrypted, 0, size, plain + 4);
		(*env)->ReleaseByteArrayElements(env, encrypted, plain, JNI_ABORT);
	}
}

JNIEXPORT jboolean JNICALL Java_com_cylavel_base_loader_NativeLoader_isFileAnEncrytedDataFile(JNIEnv *env, jclass cls, jstring fileName)
{
	FILE *file = openFile(env, fileName);
	long size, length;
	if (file == NULL)
		return JNI_FALSE;
	size = readSizeHeader(file);
	fseek(file, 0, SEEK_END);
	length = ftell(file);
	fclose(file);
	return size >= 0 && size == length - 4 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_cylavel_base_loader_NativeLoader_openDataFile(JNIEnv *env, jclass cls, jstring fileName)
{
	FILE *file = openFile(env, fileName);
	int i;
	if (file == NULL)
		return 0;
	readSizeHeader(file);
	for (i = 0; i < MAX_DATA_FILES; i++) {
		if (dataFiles[i] == NULL) {
			dataFiles[i] = file;
			return i + 1;
		}
	}
	fclose(file);
	return 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_cylavel_base_loader_NativeLoader_getNextDataFileBytes(JNIEnv *env, jclass cls, jint fileHandle, jint bytesCount)
{
	FILE *file = fileHandle >= 1 && fileHandle <= MAX_DATA_FILES ? dataFiles[fileHandle - 1] : NULL;
	jbyte *buffer;
	size_t count = 0;
	jbyteArray result;
	if (file == NULL || bytesCount < 0)
		return NULL;
	buffer = malloc(bytesCount > 0 ? bytesCount : 1);
	if (buffer == NULL)
		return NULL;
	count = fread(buffer, 1, bytesCount, file);
	result = (*env)->NewByteArray(env, count);
	(*env)->SetByteArrayRegion(env, result, 0, count, buffer);
	free(buffer);
	return result;
}

JNIEXPORT void JNICALL Java_com_cylavel_base_loader_NativeLoader_closeDataFile(JNIEnv *env, jclass cls, jint fileHandle)
{
	if (fileHandle >= 1 && fileHandle <= MAX_DATA_FILES && dataFiles[fileHandle - 1] != NULL) {
		fclose(dataFiles[fileHandle - 1]);
		dataFiles[fileHandle - 1] = NULL;
	}
}
