/*
 * Stand-in for the ECG analysis library libHealthCare.so that
 * com.normezo.algo.healthcare.HealthCare loads (the original is not available).
 * It computes from the samples it is given (microvolts in, millivolts out):
 * a band-pass filter (real-time and whole-record), R peaks, current and average
 * heart rate, RMSSD and an HRV score, noisy one-second windows and their percent,
 * signal quality, premature beats. The biometric-ID calls are a plain stand-in
 * (an averaged beat compared by correlation). The vendor's health-score models
 * (health/cardiac measures, scores, fatigue, blood-pressure change) are not rebuilt:
 * they return null or 0, which the callers treat as "no result".
 * Built by the Maven build with the machine's gcc (see README).
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define RING 2048   /* live samples kept for getHR (8 s at 250 Hz) */
#define BEAT 100    /* samples per beat template */
#define MAX_MODELS 8

typedef struct { double b0, b1, b2, a1, a2, z1, z2; } Biquad;

typedef struct {
    int *peaks, npeaks;
    int *noisy, nnoisy, windows;
    int avgHR, curHR;
    float rmssd, meanRR, quality;
    int *premature, npremature;
} Result;

typedef struct {
    int fs;
    double lo, hi, sat;
    Biquad hp, lp;
    float ring[RING];
    int ringPos, ringFill;
    Result res;
    float *models[MAX_MODELS];
    int nmodels;
} HC;

static void design(Biquad *f, int fs, double fc, int high) {
    double w = 2 * M_PI * fc / fs, c = cos(w), alpha = sin(w) / (2 * 0.7071), a0 = 1 + alpha;
    double k = high ? (1 + c) / 2 : (1 - c) / 2;
    f->b0 = k / a0; f->b1 = (high ? -2 * k : 2 * k) / a0; f->b2 = k / a0;
    f->a1 = -2 * c / a0; f->a2 = (1 - alpha) / a0;
    f->z1 = f->z2 = 0;
}

static double step(Biquad *f, double x) {
    double y = f->b0 * x + f->z1;
    f->z1 = f->b1 * x - f->a1 * y + f->z2;
    f->z2 = f->b2 * x - f->a2 * y;
    return y;
}

static void resetFilter(HC *h) {
    double hi = h->hi < 0.45 * h->fs ? h->hi : 0.45 * h->fs;
    design(&h->hp, h->fs, h->lo, 1);
    design(&h->lp, h->fs, hi, 0);
    h->ringPos = h->ringFill = 0;
}

/* whole-record filter, microvolts in, millivolts out; starts from the first sample */
static float *filterAll(HC *h, const float *in, int n, double lo, double hi) {
    Biquad hp, lp;
    float *out = malloc(sizeof(float) * (n > 0 ? n : 1));
    design(&hp, h->fs, lo, 1);
    design(&lp, h->fs, hi < 0.45 * h->fs ? hi : 0.45 * h->fs, 0);
    for (int i = 0; i < n; i++) out[i] = (float) step(&lp, step(&hp, (in[i] - in[0]) / 1000.0));
    return out;
}

static void freeResult(Result *r) {
    free(r->peaks); free(r->noisy); free(r->premature);
    memset(r, 0, sizeof(Result));
}

static int cmpFloat(const void *a, const void *b) {
    float x = *(const float *) a, y = *(const float *) b;
    return x < y ? -1 : x > y;
}

/* analyses x (filtered, mV) with raw (uV, may be NULL) into r */
static void analyse(HC *h, const float *x, const float *raw, int n, Result *r) {
    int fs = h->fs, win = (int) (0.12 * fs), refractory = fs / 4, nw = n / fs;
    freeResult(r);
    r->peaks = malloc(sizeof(int) * (n / refractory + 1));
    r->noisy = malloc(sizeof(int) * (nw + 1));
    r->premature = malloc(sizeof(int) * (n / refractory + 1));
    r->windows = nw;
    if (n < 3 * fs) return;

    /* noisy one-second windows: saturated (off the record's baseline by the saturation voltage
       or more), flat (lead off), too large, or too many wiggles */
    double baseline = 0;
    for (int i = 0; raw && i < n; i++) baseline += raw[i] / n;
    char *bad = calloc(nw + 1, 1);
    for (int w = 0; w < nw; w++) {
        float mn = x[w * fs], mx = mn;
        int extrema = 0;
        for (int i = w * fs; i < (w + 1) * fs; i++) {
            if (x[i] < mn) mn = x[i];
            if (x[i] > mx) mx = x[i];
            if (raw && fabs(raw[i] - baseline) / 1000.0 >= h->sat) bad[w] = 1;
        }
        for (int i = w * fs + 1; i < (w + 1) * fs - 1; i++)
            if ((x[i] - x[i - 1]) * (x[i + 1] - x[i]) < 0 && fabsf(x[i] - x[i - 1]) > 0.02f * (mx - mn)) extrema++;
        if (mx - mn < 0.05f || mx - mn > 8 || extrema > fs / 5) bad[w] = 1;
        if (bad[w]) r->noisy[r->nnoisy++] = w * fs;
    }

    /* R peaks: squared slope, moving window, threshold from the median 2-second maximum */
    float *m = calloc(n, sizeof(float));
    double acc = 0;
    for (int i = 1; i < n - 1; i++) {
        double d = x[i + 1] - x[i - 1];
        acc += d * d;
        if (i > win) { double o = x[i - win + 1] - x[i - win - 1]; acc -= o * o; }
        m[i] = (float) (acc / win);
    }
    int nb = n / (2 * fs);
    float *maxima = calloc(nb + 1, sizeof(float));
    for (int b = 0; b < nb; b++)
        for (int i = b * 2 * fs; i < (b + 1) * 2 * fs; i++) if (m[i] > maxima[b]) maxima[b] = m[i];
    qsort(maxima, nb, sizeof(float), cmpFloat);
    float th = 0.3f * maxima[nb / 2];
    free(maxima);
    for (int i = 1; i < n; i++) {
        if (m[i] <= th || m[i - 1] > th) continue;
        int end = i;
        while (end < n - 1 && m[end] > th) end++;
        int best = -1;
        for (int j = i - win > 0 ? i - win : 0; j <= end; j++)
            if (best < 0 || fabsf(x[j]) > fabsf(x[best])) best = j;
        if (r->npeaks == 0 || best - r->peaks[r->npeaks - 1] > refractory) r->peaks[r->npeaks++] = best;
        i = end;
    }
    free(m);

    /* RR intervals between neighbouring clean peaks */
    double sum = 0, sq = 0, last = -1;
    int nrr = 0, ndiff = 0, cur = 0;
    double curSum = 0;
    for (int k = 1; k < r->npeaks; k++) {
        int a = r->peaks[k - 1], b = r->peaks[k];
        double rr = (b - a) * 1000.0 / fs;
        if (bad[a / fs < nw ? a / fs : nw] || bad[b / fs < nw ? b / fs : nw] || rr < 300 || rr > 2000) { last = -1; continue; }
        if (last > 0) { sq += (rr - last) * (rr - last); ndiff++; }
        sum += rr; nrr++; last = rr;
    }
    r->meanRR = nrr ? (float) (sum / nrr) : 0;
    for (int k = r->npeaks - 1; k > 0 && cur < 8; k--) {
        double rr = (r->peaks[k] - r->peaks[k - 1]) * 1000.0 / fs;
        if (rr >= 300 && rr <= 2000) { curSum += rr; cur++; }
        if (nrr && rr < 0.8 * r->meanRR) r->premature[r->npremature++] = r->peaks[k];
    }
    r->avgHR = nrr ? (int) lround(60000.0 / r->meanRR) : 0;
    r->curHR = cur ? (int) lround(60000.0 * cur / curSum) : 0;
    r->rmssd = ndiff ? (float) sqrt(sq / ndiff) : 0;
    r->quality = nw ? 1.0f - (float) r->nnoisy / nw : 0;
    free(bad);
}

/* average beat around the clean R peaks, or NULL with fewer than three */
static float *averageBeat(HC *h, const float *x, int n) {
    Result r = {0};
    analyse(h, x, NULL, n, &r);
    float *beat = calloc(BEAT, sizeof(float));
    int used = 0;
    for (int k = 0; k < r.npeaks; k++) {
        int s = r.peaks[k] - BEAT * 2 / 5;
        if (s < 0 || s + BEAT > n) continue;
        for (int i = 0; i < BEAT; i++) beat[i] += x[s + i];
        used++;
    }
    freeResult(&r);
    if (used < 3) { free(beat); return NULL; }
    for (int i = 0; i < BEAT; i++) beat[i] /= used;
    return beat;
}

static double correlation(const float *a, const float *b, int n) {
    double ma = 0, mb = 0, ab = 0, aa = 0, bb = 0;
    for (int i = 0; i < n; i++) { ma += a[i]; mb += b[i]; }
    ma /= n; mb /= n;
    for (int i = 0; i < n; i++) {
        ab += (a[i] - ma) * (b[i] - mb); aa += (a[i] - ma) * (a[i] - ma); bb += (b[i] - mb) * (b[i] - mb);
    }
    return aa > 0 && bb > 0 ? ab / sqrt(aa * bb) : 0;
}

/* ---- JNI helpers ---- */

#define FN(name) JNICALL Java_com_normezo_algo_healthcare_HealthCare_##name

static HC *hc(JNIEnv *env, jobject self) {
    jclass c = (*env)->GetObjectClass(env, self);
    return (HC *) (intptr_t) (*env)->GetLongField(env, self, (*env)->GetFieldID(env, c, "nativeHandle", "J"));
}

static float *floats(JNIEnv *env, jfloatArray a, int *n) {
    *n = a ? (*env)->GetArrayLength(env, a) : 0;
    float *out = malloc(sizeof(float) * (*n > 0 ? *n : 1));
    if (*n) (*env)->GetFloatArrayRegion(env, a, 0, *n, out);
    return out;
}

static jfloatArray newFloats(JNIEnv *env, const float *v, int n) {
    jfloatArray a = (*env)->NewFloatArray(env, n);
    (*env)->SetFloatArrayRegion(env, a, 0, n, v);
    return a;
}

static jintArray newInts(JNIEnv *env, const int *v, int n) {
    jintArray a = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, a, 0, n, v);
    return a;
}

/* filters data (uV) as a record and analyses it; returns the filtered samples */
static float *record(JNIEnv *env, HC *h, jfloatArray data, int *n) {
    float *raw = floats(env, data, n);
    float *x = filterAll(h, raw, *n, h->lo, h->hi);
    analyse(h, x, raw, *n, &h->res);
    free(raw);
    return x;
}

static float smoothOne(HC *h, double uv) {
    float y = (float) step(&h->lp, step(&h->hp, uv / 1000.0));
    h->ring[h->ringPos] = y;
    h->ringPos = (h->ringPos + 1) % RING;
    if (h->ringFill < RING) h->ringFill++;
    return y;
}

/* ---- the native methods of HealthCare ---- */

void FN(initialise)(JNIEnv *env, jobject self, jint sampleRate) {
    HC *h = calloc(1, sizeof(HC));
    h->fs = sampleRate > 0 ? sampleRate : 250;
    h->lo = 0.67; h->hi = 40; h->sat = 1e9;
    resetFilter(h);
    jclass c = (*env)->GetObjectClass(env, self);
    (*env)->SetLongField(env, self, (*env)->GetFieldID(env, c, "nativeHandle", "J"), (jlong) (intptr_t) h);
}

void FN(releaseMemory)(JNIEnv *env, jobject self) { freeResult(&hc(env, self)->res); }

void FN(dispose)(JNIEnv *env, jobject self) {
    HC *h = hc(env, self);
    if (!h) return;
    freeResult(&h->res);
    for (int i = 0; i < h->nmodels; i++) free(h->models[i]);
    free(h);
    jclass c = (*env)->GetObjectClass(env, self);
    (*env)->SetLongField(env, self, (*env)->GetFieldID(env, c, "nativeHandle", "J"), 0);
}

jstring FN(getVersion)(JNIEnv *env, jobject self) { return (*env)->NewStringUTF(env, "stand-in 1.0"); }

jdoubleArray FN(getReport)(JNIEnv *env, jobject self) {
    Result *r = &hc(env, self)->res;
    double v[] = {r->avgHR, r->curHR, r->rmssd, r->windows ? 100.0 * r->nnoisy / r->windows : 0, r->quality, r->npeaks};
    jdoubleArray a = (*env)->NewDoubleArray(env, 6);
    (*env)->SetDoubleArrayRegion(env, a, 0, 6, v);
    return a;
}

jlongArray FN(getNoiseTimePeriod)(JNIEnv *env, jobject self) {
    HC *h = hc(env, self);
    jlongArray a = (*env)->NewLongArray(env, 2 * h->res.nnoisy);
    for (int i = 0; i < h->res.nnoisy; i++) {
        jlong p[2] = {h->res.noisy[i] * 1000LL / h->fs, (h->res.noisy[i] + h->fs) * 1000LL / h->fs};
        (*env)->SetLongArrayRegion(env, a, 2 * i, 2, p);
    }
    return a;
}

jintArray FN(getNoisePosition)(JNIEnv *env, jobject self) {
    Result *r = &hc(env, self)->res;
    return newInts(env, r->noisy, r->nnoisy);
}

jint FN(getNoisePercent)(JNIEnv *env, jobject self) {
    Result *r = &hc(env, self)->res;
    return r->windows ? (jint) lround(100.0 * r->nnoisy / r->windows) : 0;
}

jint FN(getAverageHR)(JNIEnv *env, jobject self) { return hc(env, self)->res.avgHR; }

jint FN(getCurrentHR)(JNIEnv *env, jobject self) { return hc(env, self)->res.curHR; }

/* heart rate over the last live samples given to Smooth/smooth */
jint FN(getHR)(JNIEnv *env, jobject self) {
    HC *h = hc(env, self);
    float *x = malloc(sizeof(float) * RING);
    int n = h->ringFill, start = (h->ringPos - n + RING) % RING;
    for (int i = 0; i < n; i++) x[i] = h->ring[(start + i) % RING];
    Result r = {0};
    analyse(h, x, NULL, n, &r);
    free(x);
    int hr = r.curHR;
    freeResult(&r);
    return hr;
}

jfloat FN(getQuality)(JNIEnv *env, jobject self) { return hc(env, self)->res.quality; }

jfloatArray FN(smoothHis)(JNIEnv *env, jobject self, jfloatArray data) {
    HC *h = hc(env, self);
    int n;
    float *raw = floats(env, data, &n), *x = filterAll(h, raw, n, h->lo, h->hi);
    jfloatArray a = newFloats(env, x, n);
    free(raw); free(x);
    return a;
}

jfloatArray FN(smoothForDoctor)(JNIEnv *env, jobject self, jfloatArray data) {
    HC *h = hc(env, self);
    int n;
    float *raw = floats(env, data, &n), *x = filterAll(h, raw, n, 0.05, 150);
    jfloatArray a = newFloats(env, x, n);
    free(raw); free(x);
    return a;
}

jfloatArray FN(smoothWithModel)(JNIEnv *env, jobject self, jfloatArray data, jfloatArray templateData) {
    return Java_com_normezo_algo_healthcare_HealthCare_smoothHis(env, self, data);
}

jintArray FN(getRPeaksWithSmooth)(JNIEnv *env, jobject self, jfloatArray data) {
    HC *h = hc(env, self);
    int n;
    free(record(env, h, data, &n));
    return newInts(env, h->res.peaks, h->res.npeaks);
}

static void setField(JNIEnv *env, jobject o, const char *name, const char *sig, jobject v) {
    (*env)->SetObjectField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig), v);
}

static jobject getField(JNIEnv *env, jobject o, const char *name, const char *sig) {
    return (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig));
}

jobject FN(smoothHisWithRPeaks)(JNIEnv *env, jobject self, jfloatArray data) {
    HC *h = hc(env, self);
    int n;
    float *x = record(env, h, data, &n);
    jclass c = (*env)->FindClass(env, "com/normezo/algo/healthcare/SmoothResult");
    jobject o = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
    setField(env, o, "mRPeaksPosition", "[I", newInts(env, h->res.peaks, h->res.npeaks));
    setField(env, o, "mSmoothedData", "[F", newFloats(env, x, n));
    free(x);
    return o;
}

jfloat FN(smooth)(JNIEnv *env, jobject self, jfloat data) { return smoothOne(hc(env, self), data); }

jdoubleArray FN(Smooth)(JNIEnv *env, jobject self, jdoubleArray data) {
    HC *h = hc(env, self);
    int n = (*env)->GetArrayLength(env, data);
    double *v = malloc(sizeof(double) * (n > 0 ? n : 1));
    (*env)->GetDoubleArrayRegion(env, data, 0, n, v);
    for (int i = 0; i < n; i++) v[i] = smoothOne(h, v[i]);
    jdoubleArray a = (*env)->NewDoubleArray(env, n);
    (*env)->SetDoubleArrayRegion(env, a, 0, n, v);
    free(v);
    return a;
}

void FN(initFilter)(JNIEnv *env, jobject self, jboolean isOnBodyFilter) {
    HC *h = hc(env, self);
    h->lo = isOnBodyFilter ? 0.67 : 0.05;
    h->hi = isOnBodyFilter ? 40 : 150;
    resetFilter(h);
}

/* callers pass (low, high); the band is taken from the two values either way */
void FN(setFRcoef)(JNIEnv *env, jobject self, jfloat highFr, jfloat lowFr) {
    HC *h = hc(env, self);
    h->lo = highFr < lowFr ? highFr : lowFr;
    h->hi = highFr < lowFr ? lowFr : highFr;
    if (h->lo <= 0) h->lo = 0.01;
    resetFilter(h);
}

void FN(setSaturatedVoltage)(JNIEnv *env, jobject self, jdouble v) { hc(env, self)->sat = v; }

void FN(Init_1RTFilter)(JNIEnv *env, jobject self) { resetFilter(hc(env, self)); }

jint FN(get_1RTFilter_1State)(JNIEnv *env, jobject self) { return hc(env, self)->ringFill > 0; }

jfloat FN(getHRVRmssd)(JNIEnv *env, jobject self) { return hc(env, self)->res.rmssd; }

jfloat FN(getLnRMSSD)(JNIEnv *env, jobject self) {
    float r = hc(env, self)->res.rmssd;
    return r > 0 ? logf(r) : 0;
}

/* 0..100 on a log scale: RMSSD 150 ms or more scores 100 */
jint FN(getHRVScore)(JNIEnv *env, jobject self, jfloat rmssd) {
    if (rmssd <= 1) return 0;
    int s = (int) lround(100 * log(rmssd) / log(150));
    return s > 100 ? 100 : s;
}

/* ---- rhythm checks on a record given to LoadECG ---- */

void FN(LoadECG)(JNIEnv *env, jobject self, jdoubleArray ecg) {
    HC *h = hc(env, self);
    int n = (*env)->GetArrayLength(env, ecg);
    double *v = malloc(sizeof(double) * (n > 0 ? n : 1));
    float *raw = malloc(sizeof(float) * (n > 0 ? n : 1));
    (*env)->GetDoubleArrayRegion(env, ecg, 0, n, v);
    for (int i = 0; i < n; i++) raw[i] = (float) v[i];
    float *x = filterAll(h, raw, n, h->lo, h->hi);
    analyse(h, x, raw, n, &h->res);
    free(v); free(raw); free(x);
}

void FN(PCdetector)(JNIEnv *env, jobject self) {}
void FN(STSBdetector)(JNIEnv *env, jobject self) {}
void FN(AFibdetector)(JNIEnv *env, jobject self, jstring modelPath) {}

jintArray FN(getPACts)(JNIEnv *env, jobject self) {
    Result *r = &hc(env, self)->res;
    return newInts(env, r->premature, r->npremature);
}

jintArray FN(getPVCts)(JNIEnv *env, jobject self) { return (*env)->NewIntArray(env, 0); }

jdoubleArray FN(getSTSBinfo)(JNIEnv *env, jobject self) { return (*env)->NewDoubleArray(env, 0); }

/* irregularity of the RR intervals, 0..1 */
jdouble FN(getAFibProb)(JNIEnv *env, jobject self) {
    Result *r = &hc(env, self)->res;
    double p = r->meanRR > 0 ? 4 * r->rmssd / r->meanRR : 0;
    return p > 1 ? 1 : p;
}

/* ---- biometric ID: plain stand-in ---- */

static jobject processResult(JNIEnv *env, HC *h, const float *x, int n) {
    jclass c = (*env)->FindClass(env, "com/normezo/algo/healthcare/ProcessResult");
    jobject o = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
    float *beat = averageBeat(h, x, n);
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, "code", "I"), beat ? 0 : 1);
    if (beat) setField(env, o, "model", "[F", newFloats(env, beat, BEAT));
    free(beat);
    return o;
}

jobject FN(bioIdPreProcess)(JNIEnv *env, jobject self, jfloatArray data) {
    HC *h = hc(env, self);
    int n;
    float *raw = floats(env, data, &n), *x = filterAll(h, raw, n, h->lo, h->hi);
    jobject o = processResult(env, h, x, n);
    free(raw); free(x);
    return o;
}

jobject FN(bioIdPreProcessWithResult)(JNIEnv *env, jobject self, jobject smoothResult) {
    int n;
    float *x = floats(env, getField(env, smoothResult, "mSmoothedData", "[F"), &n);
    jobject o = processResult(env, hc(env, self), x, n);
    free(x);
    return o;
}

jfloatArray FN(buildEnrolledModel)(JNIEnv *env, jobject self, jfloatArray templateData, jboolean initialized) {
    HC *h = hc(env, self);
    int n;
    float *raw = floats(env, templateData, &n), *x = filterAll(h, raw, n, h->lo, h->hi);
    float *beat = averageBeat(h, x, n);
    jfloatArray a = beat ? newFloats(env, beat, BEAT) : (*env)->NewFloatArray(env, 0);
    free(raw); free(x); free(beat);
    return a;
}

jint FN(addModel)(JNIEnv *env, jobject self, jfloatArray model) {
    HC *h = hc(env, self);
    int n;
    float *m = floats(env, model, &n);
    if (n != BEAT || h->nmodels == MAX_MODELS) { free(m); return -1; }
    h->models[h->nmodels++] = m;
    return h->nmodels;
}

/* index of the enrolled model that the beat matches (correlation > 0.9), or -1 */
static int match(HC *h, const float *beat, int n) {
    int best = -1;
    double bestR = 0.9;
    for (int i = 0; n == BEAT && i < h->nmodels; i++) {
        double r = correlation(beat, h->models[i], BEAT);
        if (r > bestR) { bestR = r; best = i; }
    }
    return best;
}

jint FN(bioIdMatch)(JNIEnv *env, jobject self, jfloatArray featureVectors) {
    int n;
    float *v = floats(env, featureVectors, &n);
    int r = match(hc(env, self), v, n);
    free(v);
    return r;
}

jint FN(bioIdMatchWithResult)(JNIEnv *env, jobject self, jobject smoothResult) {
    HC *h = hc(env, self);
    int n;
    float *x = floats(env, getField(env, smoothResult, "mSmoothedData", "[F"), &n);
    float *beat = averageBeat(h, x, n);
    int r = beat ? match(h, beat, BEAT) : -1;
    free(x); free(beat);
    return r;
}

jboolean FN(BioID_1DataAPI)(JNIEnv *env, jobject self, jdoubleArray featureVector, jdoubleArray model,
                            jstring uid, jstring logStr, jobject quality) {
    int n = (*env)->GetArrayLength(env, featureVector), m = (*env)->GetArrayLength(env, model);
    double *a = (*env)->GetDoubleArrayElements(env, featureVector, NULL), *b = (*env)->GetDoubleArrayElements(env, model, NULL);
    float *fa = malloc(sizeof(float) * (n + 1)), *fb = malloc(sizeof(float) * (n + 1));
    for (int i = 0; i < n && i < m; i++) { fa[i] = (float) a[i]; fb[i] = (float) b[i]; }
    double r = n == m && n > 1 ? correlation(fa, fb, n) : 0;
    (*env)->ReleaseDoubleArrayElements(env, featureVector, a, JNI_ABORT);
    (*env)->ReleaseDoubleArrayElements(env, model, b, JNI_ABORT);
    free(fa); free(fb);
    if (quality) {
        jclass c = (*env)->GetObjectClass(env, quality);
        (*env)->SetBooleanField(env, quality, (*env)->GetFieldID(env, c, "BIOID_SIGNAL_QUALITY", "Z"), n > 1);
    }
    return r > 0.9;
}

/* ---- the vendor's health-score models: not rebuilt ---- */

void FN(SetHealthParameter)(JNIEnv *env, jobject self, jboolean a, jboolean b, jboolean c, jboolean d, jdouble e,
                            jint f, jint g, jdouble h, jdouble i, jdouble j, jdouble k, jint l, jdouble m) {}
void FN(SetFatigueParameter)(JNIEnv *env, jobject self, jdouble hf, jdouble lf) {}
void FN(SetHealthScore)(JNIEnv *env, jobject self, jboolean norm, jdouble a, jdouble b, jdouble c, jdouble d,
                        jintArray e, jdoubleArray f, jdoubleArray g, jintArray h, jdoubleArray i, jdoubleArray j,
                        jdoubleArray k, jdoubleArray l, jdoubleArray m, jdoubleArray n, jdoubleArray o,
                        jdoubleArray p, jdoubleArray q, jdoubleArray r, jdoubleArray s) {}
void FN(SetScore)(JNIEnv *env, jobject self, jintArray a, jdoubleArray b, jdoubleArray c, jdoubleArray d,
                  jdoubleArray e, jdoubleArray f, jintArray g, jboolean h, jdouble i, jint j) {}
jdouble FN(GetFatigue)(JNIEnv *env, jobject self) { return 0; }
jdoubleArray FN(GetScore)(JNIEnv *env, jobject self) { return NULL; }
jdoubleArray FN(GetCardiacMeasure)(JNIEnv *env, jobject self) { return NULL; }
jdoubleArray FN(GetHealthMeasure)(JNIEnv *env, jobject self) { return NULL; }
jdoubleArray FN(GetHealthRec)(JNIEnv *env, jobject self) { return NULL; }
jdoubleArray FN(BPChange)(JNIEnv *env, jobject self, jdoubleArray s, jdoubleArray d) { return NULL; }
jobjectArray FN(GetFullEvaluation)(JNIEnv *env, jobject self) { return NULL; }
jintArray FN(GetHealthWeights)(JNIEnv *env, jobject self) { return NULL; }
jintArray FN(GetThreshs)(JNIEnv *env, jobject self) { return NULL; }
jintArray FN(GetHealthScore)(JNIEnv *env, jobject self) { return NULL; }
