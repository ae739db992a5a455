/*
 * Stand-in for libProtocolv1, the DrivePro S adapters' native protocol library behind
 * com.calsavan.Application.JSonNative, which can't be had. Built by the test build for this
 * machine (target/native/libProtocolv1.so). Its form is the plainest one: a message is its JSON
 * text in UTF-8 followed by a line feed. The stand-in adapter (stubs/drivepro) speaks the same.
 */
#include <jni.h>

/* new String(bytes, "UTF-8") without the line feed that ends the message */
JNIEXPORT jstring JNICALL Java_com_calsavan_Application_JSonNative_ByteToJSON(JNIEnv *env, jclass cls, jbyteArray iData)
{
	jsize len = (*env)->GetArrayLength(env, iData);
	jbyte last = 0;
	if (len > 0)
		(*env)->GetByteArrayRegion(env, iData, len - 1, 1, &last);
	if (last == '\n')
		len--;
	jbyteArray text = (*env)->NewByteArray(env, len);
	jbyte *bytes = (*env)->GetByteArrayElements(env, iData, NULL);
	(*env)->SetByteArrayRegion(env, text, 0, len, bytes);
	(*env)->ReleaseByteArrayElements(env, iData, bytes, JNI_ABORT);

	jclass string = (*env)->FindClass(env, "java/lang/String");
	jmethodID init = (*env)->GetMethodID(env, string, "<init>", "([BLjava/lang/String;)V");
	return (*env)->NewObject(env, string, init, text, (*env)->NewStringUTF(env, "UTF-8"));
}

/* sJson.getBytes("UTF-8") followed by a line feed */
JNIEXPORT jbyteArray JNICALL Java_com_calsavan_Application_JSonNative_JSONToByte(JNIEnv *env, jclass cls, jstring sJson)
{
	jclass string = (*env)->FindClass(env, "java/lang/String");
	jmethodID getBytes = (*env)->GetMethodID(env, string, "getBytes", "(Ljava/lang/String;)[B");
	jbyteArray text = (*env)->CallObjectMethod(env, sJson, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
	jsize len = (*env)->GetArrayLength(env, text);
	jbyteArray message = (*env)->NewByteArray(env, len + 1);
	jbyte *bytes = (*env)->GetByteArrayElements(env, text, NULL);
	jbyte lf = '\n';
	(*env)->SetByteArrayRegion(env, message, 0, len, bytes);
	(*env)->SetByteArrayRegion(env, message, len, 1, &lf);
	(*env)->ReleaseByteArrayElements(env, text, bytes, JNI_ABORT);
	return message;
}
