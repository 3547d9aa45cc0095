// Part of the stand-in for libself (see README.md and STANDIN design): the shared JNI helpers,
// the record type, the crypto helpers and the process-wide network object.
#pragma once
#include <jni.h>
#include <nlohmann/json.hpp>
#include <initializer_list>
#include <map>
#include <mutex>
#include <set>
#include <string>
#include <type_traits>
#include <vector>

using json = nlohmann::json; // the record type: every wrapper's ptr points to a heap json
using std::string;
static const char* const VC = "credential/VerifiableCredential";

// One native: J(return type, Package_Class_method, parameters...) body END
#define J(R, N, ...) extern "C" JNIEXPORT R JNICALL Java_com_taldavex_selfsdk_kmp_##N( \
    JNIEnv* e, jobject o, ##__VA_ARGS__) { return guard(e, [&]() -> R {
#define END });}
#define DESTROY(N) J(void, N##_destroy) delete (json*)ptr(e, o); END
#define LOCK std::lock_guard<std::recursive_mutex> lock(net().m)
// a native with an onCompletion callback `cb`: TRY body; OK(values) FAILS(values on failure)
#define TRY try {
#define OK(...) call(e, cb, {status(e, "STATUS_OK"), ##__VA_ARGS__})
#define FAILS(...) } catch (Err& x) { call(e, cb, {status(e, x.st), ##__VA_ARGS__}); }

struct Err { string st; };  // failure named by a SelfStatusName entry
struct JavaThrown {};       // a Java exception is pending
[[noreturn]] void fail(const string& st);
void raise(JNIEnv* e, const string& st);

template <class F> auto guard(JNIEnv* e, F f) -> decltype(f()) {
    try { return f(); }
    catch (Err& x) { raise(e, x.st); }
    catch (JavaThrown&) {}
    catch (std::exception&) { raise(e, "STATUS_UNKNOWN"); }
    if constexpr (!std::is_void_v<decltype(f())>) return {};
}

// JNI helpers; class names are relative to com/taldavex/selfsdk/kmp/ unless they start with java/ or [
jclass cls(JNIEnv* e, const string& name);
jlong ptr(JNIEnv* e, jobject o);
json& R(JNIEnv* e, jobject o);
jobject wrap(JNIEnv* e, const string& cls, const json& j);
jobject make(JNIEnv* e, const string& cls); // a plain object from its ()V constructor
jstring S(JNIEnv* e, const string& s);
string str(JNIEnv* e, jstring s);
jbyteArray B(JNIEnv* e, const string& bytes);
string bytes(JNIEnv* e, jbyteArray a);
jobject en(JNIEnv* e, const string& cls, const string& name);
string nm(JNIEnv* e, jobject enumValue);
jobjectArray arr(JNIEnv* e, const string& cls, const std::vector<jobject>& items);
template <class F> jobjectArray arr(JNIEnv* e, const string& cls, const json& a, F f) {
    std::vector<jobject> v;
    for (auto& x : a) v.push_back(f(x));
    return arr(e, cls, v);
}
jobjectArray wraps(JNIEnv* e, const string& cls, const json& a);
jobjectArray strs(JNIEnv* e, const json& a);
json strs(JNIEnv* e, jobjectArray a);
json items(JNIEnv* e, jobject set, const string& item); // RoleSet / FlagSet -> names
jobject itemSet(JNIEnv* e, const string& set, const string& item, const json& names);
jobject status(JNIEnv* e, const string& st);
jobject call(JNIEnv* e, jobject fn, std::initializer_list<jobject> args);
jobject boxLong(JNIEnv* e, jlong v);
jlong unboxLong(JNIEnv* e, jobject v);

// keys: a PublicKey record is the 32 raw bytes; elsewhere keys are hex strings
string key(JNIEnv* e, jobject publicKey); // hex, "" for null
jobject pk(JNIEnv* e, const string& hex, bool exchange = false);
jobject addr(JNIEnv* e, const json& address);
string did(const json& address);

// crypto and data
string hex(const string& b);
string unhex(const string& h, const string& st = "STATUS_PARAMETER_INVALID_UTF8");
jbyteArray Bh(JNIEnv* e, const json& h);
string sha3(const string& b);
string rnd(size_t n);
string seal(const string& key, const string& plain);
bool open(const string& key, const string& sealed, string& plain);
string pubOf(const string& priv, bool exchange);
string sign(const string& priv, const string& msg);
bool verify(const string& pubHex, const string& msg, const string& sigHex);
string dh(const string& priv, const string& pubHex);
string unsignedText(json j, const char* sigField);
long now();
json parse(const string& text, const string& st); // a JSON object, else fail(st)

// the accounts and the process-wide network
enum Handler { CONNECT, DISCONNECT, ACK, ERROR, COMMIT, KEY_PACKAGE, MESSAGE, PROPOSAL, WELCOME, INTEGRITY };
struct Account {
    bool configured = false;
    json cfg;
    jobject h[10] = {};
    std::map<string, string> sk, xk;         // keychain: public hex -> private bytes
    std::map<string, string> groups;         // group -> own member address
    std::vector<string> inboxes;
    std::vector<json> creds, pres, exchanges, tokens, idents;
    std::map<string, json> objects;
    json attestation;
    long sequence = 0;
};
struct Net {
    std::recursive_mutex m;
    std::map<string, Account*> routes;       // inbox address -> account
    std::set<string> closed;
    std::map<string, std::vector<string>> groups;
    std::map<string, json> docs;             // document address -> operations
    std::map<string, string> objects;        // object id -> encrypted data
    std::map<string, json> escrow;           // holder -> backup key and credentials
};
Net& net();
Account* acct(JNIEnv* e, jobject account);  // configured, else fail
Account* routed(const string& address); // the account an inbox routes to, else fail
string newKey(Account* a, bool exchange);   // into the keychain; returns public hex
string privOf(Account* a, const string& pubHex, bool exchange = false);
jobject integrity(JNIEnv* e, jobject onIntegrity, const json& request); // the Attestation
void validateVp(const json& presentation); // fails with the status of the first fault
