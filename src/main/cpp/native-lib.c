/*
 * native-lib: the holster-draw detector behind HolsterController.
 *
 * Every E-packet sample (200 per second, DataPipeV2's windowSize) goes through mantisData, scaled by
 * SensorSample.scale (16 g, 2000 deg/s) and then by HolsterController.onSensorData: accel in about
 * 1.024 units per g with Y flipped, so that a gun pointing down reads about -1 on Y; gyro in about
 * 1.64 units per degree per second. From them it tracks whether the gun sits in the holster
 * (pointing down and still) and fills the ready meter, and times the draw from the start signal
 * (beginHolsterDrawTimer) to the shot (HDdidDetectShot) in its phases. Results go back through the
 * callbacks of com.velrazo.croberts.mantis.JniHandler.
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>

#define SAMPLE_RATE 200.0f
#define DOWN_ACCEL -0.7f       /* Y below this: pointing down, as in the holster */
#define HORIZONTAL_ACCEL 0.3f  /* |Y| below this: the barrel is level */
#define STILL_GYRO 15.0f       /* summed |gyro| below this: still */
#define MOTION_GYRO 40.0f      /* summed |gyro| above this: the hand is moving the gun */
#define SETTLE_SAMPLES 10      /* still samples in a row that count as settled on the target */
#define METER_EMPTY 200
#define METER_STEP 2

enum { PHASE_DRAWN = 0, PHASE_HOLSTERED = 1 };

static int phase = -1;
static int meter = METER_EMPTY;
static int mark = -1;
static int gripIndex, pullIndex, horizontalIndex, targetIndex, settleCount;

static void resetDraw(void) {
    gripIndex = pullIndex = horizontalIndex = targetIndex = -1;
    settleCount = 0;
}

static void callback(JNIEnv *env, const char *name, const char *signature, ...) {
    jclass cls = (*env)->FindClass(env, "com/velrazo/croberts/mantis/JniHandler");
    if (cls == NULL) return;
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "()V");
    jmethodID method = (*env)->GetMethodID(env, cls, name, signature);
    jobject handler = (*env)->NewObject(env, cls, init);
    va_list args;
    va_start(args, signature);
    (*env)->CallVoidMethodV(env, handler, method, args);
    va_end(args);
    (*env)->DeleteLocalRef(env, handler);
    (*env)->DeleteLocalRef(env, cls);
}

static float seconds(int from, int to) {
    return from < 0 || to < from ? 0.0f : (to - from) / SAMPLE_RATE;
}

JNIEXPORT void JNICALL
Java_com_velrazo_croberts_mantis_model_holster_HolsterController_mantisData(
        JNIEnv *env, jobject thiz, jfloat ax, jfloat ay, jfloat az, jfloat gx, jfloat gy, jfloat gz, jint index) {
    float motion = fabsf(gx) + fabsf(gy) + fabsf(gz);
    int holstered = ay < DOWN_ACCEL && motion < STILL_GYRO;

    int newPhase = holstered ? PHASE_HOLSTERED : PHASE_DRAWN;
    if (newPhase != phase) {
        phase = newPhase;
        callback(env, "holsterPhaseState", "(I)V", phase);
    }
    int newMeter = holstered ? (meter > 0 ? meter - METER_STEP : 0) : METER_EMPTY;
    if (newMeter != meter) {
        meter = newMeter;
        callback(env, "holsteredMeterStart", "(I)V", meter);
    }

    if (mark < 0 || index < mark) return;
    if (gripIndex < 0) {
        if (motion > MOTION_GYRO) gripIndex = index;
    } else if (pullIndex < 0) {
        if (ay > DOWN_ACCEL) pullIndex = index;
    } else if (horizontalIndex < 0) {
        if (fabsf(ay) < HORIZONTAL_ACCEL) horizontalIndex = index;
    } else if (targetIndex < 0) {
        settleCount = motion < STILL_GYRO ? settleCount + 1 : 0;
        if (settleCount >= SETTLE_SAMPLES) targetIndex = index - SETTLE_SAMPLES + 1;
    }
}

JNIEXPORT void JNICALL
Java_com_velrazo_croberts_mantis_model_holster_HolsterController_beginHolsterDrawTimer(
        JNIEnv *env, jobject thiz, jint index) {
    mark = index;
    resetDraw();
}

JNIEXPORT void JNICALL
Java_com_velrazo_croberts_mantis_model_holster_HolsterController_HDdidDetectShot(
        JNIEnv *env, jobject thiz, jint index) {
    if (mark < 0 || index < mark) return;
    /* phases first seen in the samples after the shot, before its detection, were not reached */
    if (gripIndex > index) gripIndex = -1;
    if (pullIndex > index) pullIndex = -1;
    if (horizontalIndex > index) horizontalIndex = -1;
    if (targetIndex > index) targetIndex = -1;
    float grip = seconds(mark, gripIndex);
    float pull = seconds(gripIndex, pullIndex);
    float horizontal = seconds(pullIndex, horizontalIndex);
    float target = seconds(horizontalIndex, targetIndex);
    float shot = seconds(horizontalIndex, index);
    float total = seconds(mark, index);
    mark = -1;
    resetDraw();
    callback(env, "holsterPhaseTimes", "(FFFFFF)V",
             (jdouble) grip, (jdouble) pull, (jdouble) horizontal, (jdouble) target, (jdouble) shot, (jdouble) total);
}
