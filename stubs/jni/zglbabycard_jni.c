/*
 * A plain stand-in for libzglbabycard_jni, the native renderer of CircularGalleryView. It draws
 * nothing; it keeps the gallery's state (items in order, highlighted index, working mode),
 * reads touches as taps and horizontal moves, and reports to the PluginListener. Images and
 * sizes handed in are ignored. Callbacks are made on the calling thread (the render thread), after
 * the state lock is released. Built by gcc during the Maven build (see pom.xml).
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>

#define FN(name) Java_com_midetia_library_zglEngine_CircularGalleryView_##name

/* WidgetEvent */
#define TOUCH_DOWN 0
#define TOUCH_MOVE 1
#define TOUCH_UP   2

#define REVIEW_WORKING_MODE 0
#define EDIT_WORKING_MODE   1

/* a tap is shorter than a long press and stays within TAP_SLOP pixels */
#define TAP_TIMEOUT_MS 300
#define TAP_SLOP       10
/* each horizontal move of this many pixels shifts the highlight one item */
#define SHIFT_DISTANCE 50

enum { ITEM_CLICK, ITEM_REMOVED, ITEM_REMOVE_CLICK, REQUEST_RESOURCE, HIGHLIGHT_CHANGED,
		HIGHLIGHT_CHANGED_AFTER_REMOVE, WORKING_MODE_CHANGED, CALLBACK_COUNT };

static const char *CALLBACK_NAMES[CALLBACK_COUNT] = { "onItemClick", "onItemRemoved",
		"onItemRemoveClick", "onRequestResource", "onHighlightChanged",
		"onHighlightChangedAfterRemove", "onWorkingModeChanged" };

typedef struct { int what; jint a; jint b; } Callback;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject listener = NULL;
static jmethodID methods[CALLBACK_COUNT];
static jint *keys = NULL;
static int count = 0;
static int capacity = 0;
static int highlight = -1;
static int workingMode = REVIEW_WORKING_MODE;
/* touch tracking */
static int touchDown = 0;
static int tapPossible = 0;
static float downX, downY, anchorX;
static jlong downTime;

/* Called without the lock; the listener and its methods are taken under it. */
static void report(JNIEnv *env, const Callback *calls, int n)
{
	jmethodID ids[CALLBACK_COUNT];
	if (n == 0)
		return;
	pthread_mutex_lock(&lock);
	jobject l = listener != NULL ? (*env)->NewLocalRef(env, listener) : NULL;
	for (int i = 0; i < CALLBACK_COUNT; i++)
		ids[i] = methods[i];
	pthread_mutex_unlock(&lock);
	if (l == NULL)
		return;
	for (int i = 0; i < n && !(*env)->ExceptionCheck(env); i++)
		(*env)->CallVoidMethod(env, l, ids[calls[i].what], calls[i].a, calls[i].b);
	(*env)->DeleteLocalRef(env, l);
}

static void clearItems(void)
{
	count = 0;
	highlight = -1;
	touchDown = 0;
}

static void resetState(JNIEnv *env)
{
	pthread_mutex_lock(&lock);
	clearItems();
	free(keys);
	keys = NULL;
	capacity = 0;
	workingMode = REVIEW_WORKING_MODE;
	if (listener != NULL)
		(*env)->DeleteGlobalRef(env, listener);
	listener = NULL;
	pthread_mutex_unlock(&lock);
}

/* Inserts key at index (clamped); the first item into an empty gallery becomes highlighted. */
static int insertAt(int index, jint key, int *highlightSet)
{
	if (count == capacity) {
		int newCapacity = capacity > 0 ? capacity * 2 : 16;
		jint *grown = realloc(keys, newCapacity * sizeof(jint));
		if (grown == NULL)
			return -1;
		keys = grown;
		capacity = newCapacity;
	}
	if (index < 0 || index > count)
		index = count;
	for (int i = count; i > index; i--)
		keys[i] = keys[i - 1];
	keys[index] = key;
	count++;
	*highlightSet = 0;
	if (highlight < 0) {
		highlight = 0;
		*highlightSet = 1;
	} else if (index <= highlight) {
		highlight++;
	}
	return index;
}

JNIEXPORT void JNICALL FN(nativeConstructor)(JNIEnv *env, jobject thiz)
{
	resetState(env);
}

JNIEXPORT void JNICALL FN(nativeDestructor)(JNIEnv *env, jobject thiz)
{
	resetState(env);
}

JNIEXPORT jboolean JNICALL FN(nativeUpdate)(JNIEnv *env, jobject thiz, jlong elapsedMillis)
{
	return JNI_FALSE;
}

JNIEXPORT void JNICALL FN(nativeDrawFrame)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void JNICALL FN(nativeResize)(JNIEnv *env, jobject thiz, jint width, jint height) {}
JNIEXPORT void JNICALL FN(nativeInit)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void JNICALL FN(nativePreFinish)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void JNICALL FN(nativeFinish)(JNIEnv *env, jobject thiz) {}

JNIEXPORT void JNICALL FN(nativeSetPluginListener)(JNIEnv *env, jobject thiz, jobject l)
{
	jobject ref = NULL;
	jmethodID found[CALLBACK_COUNT];
	if (l != NULL) {
		jclass cls = (*env)->GetObjectClass(env, l);
		for (int i = 0; i < CALLBACK_COUNT; i++) {
			found[i] = (*env)->GetMethodID(env, cls, CALLBACK_NAMES[i], "(II)V");
			if (found[i] == NULL)
				return;
		}
		ref = (*env)->NewGlobalRef(env, l);
	}
	pthread_mutex_lock(&lock);
	if (listener != NULL)
		(*env)->DeleteGlobalRef(env, listener);
	listener = ref;
	for (int i = 0; ref != NULL && i < CALLBACK_COUNT; i++)
		methods[i] = found[i];
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(nativeSetItemReferencedDimension)(JNIEnv *env, jobject thiz, jint width, jint height) {}
JNIEXPORT void JNICALL FN(nativeSetBackground)(JNIEnv *env, jobject thiz, jobject bitmap) {}
JNIEXPORT void JNICALL FN(nativeSetBackgroundColor)(JNIEnv *env, jobject thiz, jint color) {}
JNIEXPORT void JNICALL FN(nativeSetDefaultImage)(JNIEnv *env, jobject thiz, jobject bitmap) {}
JNIEXPORT void JNICALL FN(nativeSetLoadingImage)(JNIEnv *env, jobject thiz, jobject bitmap) {}
JNIEXPORT void JNICALL FN(nativeSetRemoveImage)(JNIEnv *env, jobject thiz, jobject bitmap) {}
JNIEXPORT void JNICALL FN(nativeSetItemImage)(JNIEnv *env, jobject thiz, jobject bitmap, jint index, jint key) {}

JNIEXPORT void JNICALL FN(nativeSetWorkingMode)(JNIEnv *env, jobject thiz, jint mode)
{
	Callback call = { WORKING_MODE_CHANGED, 0, mode };
	pthread_mutex_lock(&lock);
	call.a = workingMode;
	workingMode = mode;
	pthread_mutex_unlock(&lock);
	if (call.a != mode)
		report(env, &call, 1);
}

JNIEXPORT void JNICALL FN(nativeSetDisplayMode)(JNIEnv *env, jobject thiz, jint mode) {}

/* A bulk load: the caller sets the highlight afterwards, so only the resource is asked for. */
JNIEXPORT void JNICALL FN(nativeAddItem)(JNIEnv *env, jobject thiz, jint index, jint key)
{
	int highlightSet;
	pthread_mutex_lock(&lock);
	int at = insertAt(count, key, &highlightSet);
	pthread_mutex_unlock(&lock);
	if (at >= 0) {
		Callback call = { REQUEST_RESOURCE, at, key };
		report(env, &call, 1);
	}
}

/* A live insert: a highlight it creates is reported too. */
JNIEXPORT void JNICALL FN(nativeInsertItem)(JNIEnv *env, jobject thiz, jint index, jint key, jlong currentTime)
{
	int highlightSet;
	pthread_mutex_lock(&lock);
	int at = insertAt(index, key, &highlightSet);
	Callback calls[2] = { { REQUEST_RESOURCE, at, key }, { HIGHLIGHT_CHANGED, 0, key } };
	pthread_mutex_unlock(&lock);
	if (at >= 0)
		report(env, calls, highlightSet ? 2 : 1);
}

/* The item after the removed one (circularly) takes the highlight when the highlighted one goes. */
JNIEXPORT void JNICALL FN(nativeRemoveItem)(JNIEnv *env, jobject thiz, jint index, jint key, jlong currentTime)
{
	Callback calls[2] = { { ITEM_REMOVED, index, 0 }, { HIGHLIGHT_CHANGED_AFTER_REMOVE, -1, -1 } };
	pthread_mutex_lock(&lock);
	if (index < 0 || index >= count) {
		pthread_mutex_unlock(&lock);
		return;
	}
	calls[0].b = keys[index];
	for (int i = index; i < count - 1; i++)
		keys[i] = keys[i + 1];
	count--;
	if (count == 0)
		highlight = -1;
	else if (index < highlight)
		highlight--;
	else if (highlight >= count)
		highlight = 0;
	if (highlight >= 0) {
		calls[1].a = highlight;
		calls[1].b = keys[highlight];
	}
	pthread_mutex_unlock(&lock);
	report(env, calls, 2);
}

JNIEXPORT void JNICALL FN(nativeSetHighlight)(JNIEnv *env, jobject thiz, jint index, jint key, jlong currentTime)
{
	Callback call = { HIGHLIGHT_CHANGED, index, 0 };
	int changed = 0;
	pthread_mutex_lock(&lock);
	if (index >= 0 && index < count && index != highlight) {
		highlight = index;
		call.b = keys[index];
		changed = 1;
	}
	pthread_mutex_unlock(&lock);
	if (changed)
		report(env, &call, 1);
}

JNIEXPORT void JNICALL FN(nativeReset)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	clearItems();
	pthread_mutex_unlock(&lock);
}

/* x grows to the right: a move to the left brings the next item, to the right the previous one. */
JNIEXPORT jboolean JNICALL FN(nativeHandleTouchEvent)(JNIEnv *env, jobject thiz, jint event, jfloat x, jfloat y, jlong eventTime)
{
	Callback call = { 0, 0, 0 };
	int n = 0;
	pthread_mutex_lock(&lock);
	switch (event) {
	case TOUCH_DOWN:
		touchDown = 1;
		tapPossible = 1;
		downX = anchorX = x;
		downY = y;
		downTime = eventTime;
		break;
	case TOUCH_MOVE:
	case TOUCH_UP:
		if (!touchDown)
			break;
		if ((x - downX) * (x - downX) + (y - downY) * (y - downY) > TAP_SLOP * TAP_SLOP)
			tapPossible = 0;
		if (count > 0 && (x - anchorX >= SHIFT_DISTANCE || anchorX - x >= SHIFT_DISTANCE)) {
			int step = x < anchorX ? 1 : -1;
			anchorX = x;
			highlight = (highlight + step + count) % count;
			call = (Callback) { HIGHLIGHT_CHANGED, highlight, keys[highlight] };
			n = count > 1;
		}
		if (event == TOUCH_UP) {
			touchDown = 0;
			if (tapPossible && eventTime - downTime < TAP_TIMEOUT_MS && highlight >= 0) {
				call = (Callback) { workingMode == EDIT_WORKING_MODE ? ITEM_REMOVE_CLICK : ITEM_CLICK,
						highlight, keys[highlight] };
				n = 1;
			}
		}
		break;
	}
	pthread_mutex_unlock(&lock);
	report(env, &call, n);
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL FN(nativeGetWorkingMode)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	jint mode = workingMode;
	pthread_mutex_unlock(&lock);
	return mode;
}

JNIEXPORT jint JNICALL FN(nativeGetItemCount)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	jint n = count;
	pthread_mutex_unlock(&lock);
	return n;
}
