// Part of the stand-in for libself: JNI helpers, crypto (OpenSSL), statuses, hashing, randomness,
// file encryption, time, public keys and addresses.
#include "self.hpp"
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <algorithm>
#include <ctime>
#include <fstream>
#include <sstream>

const string PKG = "com/taldavex/selfsdk/kmp/";

void fail(const string& st) { throw Err{st}; }

static string message(const string& st) {
    string m = st.substr(st.rfind("STATUS_", 0) == 0 ? 7 : 0);
    std::transform(m.begin(), m.end(), m.begin(), [](char c) { return c == '_' ? ' ' : (char)tolower(c); });
    return m;
}

void raise(JNIEnv* e, const string& st) {
    if (!e->ExceptionCheck()) e->ThrowNew(cls(e, "error/SelfError"), message(st).c_str());
}

static void check(JNIEnv* e) { if (e->ExceptionCheck()) throw JavaThrown{}; }

jclass cls(JNIEnv* e, const string& name) {
    jclass c = e->FindClass((name.rfind("java/", 0) && name[0] != '[' ? PKG + name : name).c_str());
    check(e);
    return c;
}

jlong ptr(JNIEnv* e, jobject o) {
    jclass c = e->GetObjectClass(o);
    jfieldID f = e->GetFieldID(c, "ptr", "J");
    if (f) return e->GetLongField(o, f);
    e->ExceptionClear(); // Document and OperationBuilder hold a java.lang.Long
    jobject v = e->GetObjectField(o, e->GetFieldID(c, "ptr", "Ljava/lang/Long;"));
    return v ? unboxLong(e, v) : 0;
}

json& R(JNIEnv* e, jobject o) {
    json* j = o ? (json*)ptr(e, o) : nullptr;
    if (!j) fail("STATUS_PARAMETER_INVALID_UTF8");
    return *j;
}

jobject wrap(JNIEnv* e, const string& name, const json& j) {
    jclass c = cls(e, name);
    jlong p = (jlong) new json(j);
    jobject r;
    if (name == "identity/Document")
        r = e->CallStaticObjectMethod(c, e->GetStaticMethodID(c, "fromPtr", "(J)Lcom/taldavex/selfsdk/kmp/identity/Document;"), p);
    else if (name == "identity/OperationBuilder")
        r = e->NewObject(c, e->GetMethodID(c, "<init>", "(Ljava/lang/Long;)V"), boxLong(e, p));
    else
        r = e->NewObject(c, e->GetMethodID(c, "<init>", "(J)V"), p);
    check(e);
    return r;
}

jobject make(JNIEnv* e, const string& name) {
    jclass c = cls(e, name);
    return e->NewObject(c, e->GetMethodID(c, "<init>", "()V"));
}

jobject boxLong(JNIEnv* e, jlong v) {
    jclass c = cls(e, "java/lang/Long");
    return e->CallStaticObjectMethod(c, e->GetStaticMethodID(c, "valueOf", "(J)Ljava/lang/Long;"), v);
}

jlong unboxLong(JNIEnv* e, jobject v) {
    return e->CallLongMethod(v, e->GetMethodID(cls(e, "java/lang/Long"), "longValue", "()J"));
}

// strings cross as standard UTF-8 bytes (JNI's own UTF functions use modified UTF-8)
jstring S(JNIEnv* e, const string& s) {
    jclass c = cls(e, "java/lang/String");
    jobject r = e->NewObject(c, e->GetMethodID(c, "<init>", "([BLjava/lang/String;)V"), B(e, s), e->NewStringUTF("UTF-8"));
    check(e);
    return (jstring)r;
}

string str(JNIEnv* e, jstring s) {
    if (!s) return "";
    jmethodID m = e->GetMethodID(cls(e, "java/lang/String"), "getBytes", "(Ljava/lang/String;)[B");
    return bytes(e, (jbyteArray)e->CallObjectMethod(s, m, e->NewStringUTF("UTF-8")));
}

jbyteArray B(JNIEnv* e, const string& b) {
    jbyteArray a = e->NewByteArray(b.size());
    e->SetByteArrayRegion(a, 0, b.size(), (const jbyte*)b.data());
    return a;
}

string bytes(JNIEnv* e, jbyteArray a) {
    if (!a) return "";
    string r(e->GetArrayLength(a), '\0');
    e->GetByteArrayRegion(a, 0, r.size(), (jbyte*)r.data());
    return r;
}

jbyteArray Bh(JNIEnv* e, const json& h) { return h.is_string() ? B(e, unhex(h)) : nullptr; }

jobject en(JNIEnv* e, const string& name, const string& value) {
    jclass c = cls(e, name);
    jobject r = e->GetStaticObjectField(c, e->GetStaticFieldID(c, value.c_str(), ("L" + PKG + name + ";").c_str()));
    check(e);
    return r;
}

string nm(JNIEnv* e, jobject v) {
    if (!v) fail("STATUS_PARAMETER_INVALID_UTF8");
    return str(e, (jstring)e->CallObjectMethod(v, e->GetMethodID(cls(e, "java/lang/Enum"), "name", "()Ljava/lang/String;")));
}

jobjectArray arr(JNIEnv* e, const string& name, const std::vector<jobject>& v) {
    jobjectArray a = e->NewObjectArray(v.size(), cls(e, name), nullptr);
    for (size_t i = 0; i < v.size(); i++) e->SetObjectArrayElement(a, i, v[i]);
    return a;
}

jobjectArray wraps(JNIEnv* e, const string& name, const json& a) {
    return arr(e, name, a, [&](const json& x) { return wrap(e, name, x); });
}

jobjectArray strs(JNIEnv* e, const json& a) {
    return arr(e, "java/lang/String", a, [&](const json& x) { return (jobject)S(e, x.get<string>()); });
}

json strs(JNIEnv* e, jobjectArray a) {
    json r = json::array();
    for (jsize i = 0; a && i < e->GetArrayLength(a); i++) r.push_back(str(e, (jstring)e->GetObjectArrayElement(a, i)));
    return r;
}

json items(JNIEnv* e, jobject set, const string& item) {
    string sig = "()[L" + PKG + item + ";";
    jobjectArray a = (jobjectArray)e->CallObjectMethod(set, e->GetMethodID(e->GetObjectClass(set), "get", sig.c_str()));
    json r = json::array();
    for (jsize i = 0; i < e->GetArrayLength(a); i++) r.push_back(nm(e, e->GetObjectArrayElement(a, i)));
    return r;
}

jobject itemSet(JNIEnv* e, const string& set, const string& item, const json& names) {
    jobjectArray a = arr(e, item, names, [&](const json& n) { return en(e, item, n); });
    jclass c = cls(e, set);
    return e->NewObject(c, e->GetMethodID(c, "<init>", ("([L" + PKG + item + ";)V").c_str()), a);
}

jobject status(JNIEnv* e, const string& st) {
    jclass n = cls(e, "error/SelfStatusName"), c = cls(e, "error/SelfStatus");
    jint ord = e->CallIntMethod(en(e, "error/SelfStatusName", st), e->GetMethodID(n, "ordinal", "()I"));
    return e->NewObject(c, e->GetMethodID(c, "<init>", "(J)V"), (jlong)ord);
}

jobject call(JNIEnv* e, jobject fn, std::initializer_list<jobject> args) {
    string sig = "(";
    for (size_t i = 0; i < args.size(); i++) sig += "Ljava/lang/Object;";
    jmethodID m = e->GetMethodID(e->GetObjectClass(fn), "invoke", (sig + ")Ljava/lang/Object;").c_str());
    std::vector<jvalue> v;
    for (jobject a : args) v.push_back(jvalue{.l = a});
    jobject r = e->CallObjectMethodA(fn, m, v.data());
    check(e);
    return r;
}

// keys and addresses

string key(JNIEnv* e, jobject k) { return k ? hex(string(R(e, k).get_binary().begin(), R(e, k).get_binary().end())) : ""; }

jobject pk(JNIEnv* e, const string& h, bool exchange) {
    string b = unhex(h, "STATUS_KEY_PAIR_DECODE_INVALID_DATA");
    if (b.size() != 32) fail("STATUS_KEY_PAIR_PUBLIC_KEY_INVALID_LENGTH");
    return wrap(e, exchange ? "keypair/exchange/PublicKey" : "keypair/signing/PublicKey",
                json::binary(std::vector<uint8_t>(b.begin(), b.end())));
}

jobject addr(JNIEnv* e, const json& a) { return wrap(e, "credential/Address", a); }

string did(const json& a) {
    return a["m"] == "KEY" ? "did:key:" + a["a"].get<string>()
        : "did:aure:" + a["a"].get<string>() + (a.contains("k") ? ":" + a["k"].get<string>() : "");
}

// crypto and data

string hex(const string& b) {
    static const char* d = "0123456789abcdef";
    string r;
    for (unsigned char c : b) { r += d[c >> 4]; r += d[c & 15]; }
    return r;
}

string unhex(const string& h, const string& st) {
    if (h.size() % 2) fail(st);
    string r;
    for (size_t i = 0; i < h.size(); i += 2) {
        if (!isxdigit(h[i]) || !isxdigit(h[i + 1])) fail(st);
        r += (char)std::stoi(h.substr(i, 2), nullptr, 16);
    }
    return r;
}

string sha3(const string& b) {
    unsigned char out[32];
    unsigned int n = 32;
    EVP_Digest(b.data(), b.size(), out, &n, EVP_sha3_256(), nullptr);
    return string((char*)out, 32);
}

string rnd(size_t n) {
    string r(n, '\0');
    RAND_bytes((unsigned char*)r.data(), n);
    return r;
}

static bool aead(bool enc, const string& key, const string& nonce, const string& in, string& out, string& tag) {
    EVP_CIPHER_CTX* c = EVP_CIPHER_CTX_new();
    int n = 0, m = 0;
    out.assign(in.size(), '\0');
    bool ok = EVP_CipherInit_ex(c, EVP_chacha20_poly1305(), nullptr, (const unsigned char*)key.data(),
                                (const unsigned char*)nonce.data(), enc) && key.size() == 32
        && (enc || EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_AEAD_SET_TAG, 16, tag.data()))
        && EVP_CipherUpdate(c, (unsigned char*)out.data(), &n, (const unsigned char*)in.data(), in.size())
        && EVP_CipherFinal_ex(c, (unsigned char*)out.data() + n, &m)
        && (!enc || EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_AEAD_GET_TAG, 16, tag.data()));
    EVP_CIPHER_CTX_free(c);
    return ok;
}

string seal(const string& key, const string& plain) {
    string nonce = rnd(12), out, tag(16, '\0');
    aead(true, key, nonce, plain, out, tag);
    return nonce + out + tag;
}

bool open(const string& key, const string& s, string& plain) {
    if (s.size() < 28) return false;
    string tag = s.substr(s.size() - 16);
    return aead(false, key, s.substr(0, 12), s.substr(12, s.size() - 28), plain, tag);
}

static EVP_PKEY* priv(const string& p, bool exchange) {
    return EVP_PKEY_new_raw_private_key(exchange ? EVP_PKEY_X25519 : EVP_PKEY_ED25519, nullptr,
                                        (const unsigned char*)p.data(), p.size());
}

string pubOf(const string& p, bool exchange) {
    EVP_PKEY* k = priv(p, exchange);
    string r(32, '\0');
    size_t n = 32;
    EVP_PKEY_get_raw_public_key(k, (unsigned char*)r.data(), &n);
    EVP_PKEY_free(k);
    return hex(r);
}

string sign(const string& p, const string& msg) {
    EVP_PKEY* k = priv(p, false);
    EVP_MD_CTX* c = EVP_MD_CTX_new();
    string sig(64, '\0');
    size_t n = 64;
    EVP_DigestSignInit(c, nullptr, nullptr, nullptr, k);
    EVP_DigestSign(c, (unsigned char*)sig.data(), &n, (const unsigned char*)msg.data(), msg.size());
    EVP_MD_CTX_free(c);
    EVP_PKEY_free(k);
    return hex(sig);
}

bool verify(const string& pubHex, const string& msg, const string& sigHex) {
    string pub, sig;
    try { pub = unhex(pubHex), sig = unhex(sigHex); } catch (Err&) { return false; }
    EVP_PKEY* k = EVP_PKEY_new_raw_public_key(EVP_PKEY_ED25519, nullptr, (const unsigned char*)pub.data(), pub.size());
    if (!k) return false;
    EVP_MD_CTX* c = EVP_MD_CTX_new();
    bool ok = EVP_DigestVerifyInit(c, nullptr, nullptr, nullptr, k) == 1
        && EVP_DigestVerify(c, (const unsigned char*)sig.data(), sig.size(), (const unsigned char*)msg.data(), msg.size()) == 1;
    EVP_MD_CTX_free(c);
    EVP_PKEY_free(k);
    return ok;
}

string dh(const string& p, const string& pubHex) {
    string pub = unhex(pubHex), out(32, '\0');
    EVP_PKEY *k = priv(p, true), *peer = EVP_PKEY_new_raw_public_key(EVP_PKEY_X25519, nullptr,
                                                                     (const unsigned char*)pub.data(), pub.size());
    EVP_PKEY_CTX* c = EVP_PKEY_CTX_new(k, nullptr);
    size_t n = 32;
    bool ok = peer && EVP_PKEY_derive_init(c) == 1 && EVP_PKEY_derive_set_peer(c, peer) == 1
        && EVP_PKEY_derive(c, (unsigned char*)out.data(), &n) == 1;
    EVP_PKEY_CTX_free(c);
    EVP_PKEY_free(k);
    EVP_PKEY_free(peer);
    if (!ok) fail("STATUS_CRYPTO_BOX_OPEN_FAILED");
    return out;
}

string unsignedText(json j, const char* f) {
    j.erase(f);
    return j.dump();
}

long now() { return (long)time(nullptr); }

json parse(const string& text, const string& st) {
    json j = json::parse(text, nullptr, false);
    if (!j.is_object()) fail(st);
    return j;
}

static string readFile(const string& path) {
    std::ifstream f(path, std::ios::binary);
    if (!f) fail("STATUS_STORAGE_CANT_OPEN");
    std::stringstream s;
    s << f.rdbuf();
    return s.str();
}

static void writeFile(const string& path, const string& data) {
    std::ofstream f(path, std::ios::binary);
    if (!(f << data)) fail("STATUS_STORAGE_IO_ERROR");
}

// statuses, hashing, randomness, files, time

J(jstring, error_SelfStatus_errorMessage)
    jlong code = e->GetLongField(o, e->GetFieldID(e->GetObjectClass(o), "status", "J"));
    jclass c = cls(e, "error/SelfStatusName");
    auto values = (jobjectArray)e->CallStaticObjectMethod(c, e->GetStaticMethodID(c, "values", ("()[L" + PKG + "error/SelfStatusName;").c_str()));
    if (code == 0) return (jstring) nullptr;
    if (code < 0 || code >= e->GetArrayLength(values)) return S(e, "unknown status " + std::to_string(code));
    return S(e, message(nm(e, e->GetObjectArrayElement(values, code))));
END

J(jbyteArray, crypto_Hash_00024Companion_sha3, jbyteArray src) return B(e, sha3(bytes(e, src))); END
J(jbyteArray, crypto_Random_00024Companion_id) return B(e, rnd(20)); END
J(void, crypto_Random_00024Companion_readBytes, jbyteArray into)
    string r = rnd(e->GetArrayLength(into));
    e->SetByteArrayRegion(into, 0, r.size(), (const jbyte*)r.data());
END
J(jlong, time_Timestamp_00024Companion_now) return (jlong)now(); END

J(jbyteArray, crypto_AEAD_00024Companion_encryptFile, jstring src, jstring dst)
    string k = rnd(32);
    writeFile(str(e, dst), seal(k, readFile(str(e, src))));
    return B(e, k);
END

J(void, crypto_AEAD_00024Companion_decryptFile, jstring src, jstring dst, jbyteArray k)
    string plain;
    if (!open(bytes(e, k), readFile(str(e, src)), plain)) fail("STATUS_CRYPTO_AEAD_DECRYPT_FAILED");
    writeFile(str(e, dst), plain);
END

// public keys

#define PUBLIC_KEY(P, X) \
    J(jstring, keypair_##P##_PublicKey_encodeHex) return S(e, key(e, o)); END \
    J(jbyteArray, keypair_##P##_PublicKey_encodeBytes) return B(e, unhex(key(e, o))); END \
    J(jobject, keypair_##P##_PublicKey_00024Companion_decodeHex, jstring h) return pk(e, str(e, h), X); END \
    J(jobject, keypair_##P##_PublicKey_00024Companion_decodeBytes, jbyteArray b) return pk(e, hex(bytes(e, b)), X); END \
    DESTROY(keypair_##P##_PublicKey)
PUBLIC_KEY(signing, false)
PUBLIC_KEY(exchange, true)

// addresses

J(jobject, credential_Address_00024Companion_aure, jobject a) return addr(e, {{"m", "AURE"}, {"a", key(e, a)}}); END
J(jobject, credential_Address_00024Companion_aureWithKey, jobject a, jobject k)
    return addr(e, {{"m", "AURE"}, {"a", key(e, a)}, {"k", key(e, k)}});
END
J(jobject, credential_Address_00024Companion_key, jobject a) return addr(e, {{"m", "KEY"}, {"a", key(e, a)}}); END
J(jobject, credential_Address_00024Companion_decode, jstring d)
    std::vector<string> p;
    std::stringstream s(str(e, d));
    for (string x; std::getline(s, x, ':');) p.push_back(x);
    if (p.size() < 2 || p[0] != "did") fail("STATUS_DID_ADDRESS_SCHEME_INVALID");
    if (p[1] != "aure" && p[1] != "key") fail("STATUS_DID_ADDRESS_METHOD_INVALID");
    if (p.size() < 3 || p.size() > (p[1] == "aure" ? 4u : 3u)) fail("STATUS_DID_ADDRESS_INVALID");
    json a = {{"m", p[1] == "key" ? "KEY" : "AURE"}};
    for (size_t i = 2; i < p.size(); i++) {
        if (p[i].size() != 64 || unhex(p[i], "STATUS_DID_ADDRESS_INVALID").empty()) fail("STATUS_DID_ADDRESS_INVALID");
        a[i == 2 ? "a" : "k"] = p[i];
    }
    return addr(e, a);
END
J(jobject, credential_Address_method) return en(e, "identity/Method", R(e, o)["m"]); END
J(jobject, credential_Address_address) return pk(e, R(e, o)["a"]); END
J(jobject, credential_Address_signingKey) return R(e, o).contains("k") ? pk(e, R(e, o)["k"]) : nullptr; END
J(jstring, credential_Address_toString) return S(e, did(R(e, o))); END
DESTROY(credential_Address)
