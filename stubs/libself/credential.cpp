// Part of the stand-in for libself: credentials and presentations signed with Ed25519 keys of an
// account's keychain, their lookups, the exchange log and trusted issuer registries.
#include "self.hpp"
#include <algorithm>

#define SET(C, F, T, V) J(jobject, credential_##C##_##F, T v) R(e, o)[#F] = V; return o; END
#define GET(C, M, EXPR) J(jobject, credential_##C##_##M) json& j = R(e, o); return (jobject)(EXPR); END
#define TIME(C, M) J(jlong, credential_##C##_##M) return R(e, o).value(#M, 0L); END
#define NEW(C) J(jlong, credential_##C##_00024Companion_initialize) return (jlong) new json(json::object()); END DESTROY(credential_##C)

static bool has(const json& j, const char* f) { return j.contains(f) && !j[f].is_null() && j[f] != json::array(); }
static bool validVc(const json& vc) { return verify(vc.value("signer", ""), unsignedText(vc, "sig"), vc.value("sig", "")); }
static bool hasTypes(const json& vc, const json& types) {
    for (auto& t : types)
        if (std::find(vc["credentialType"].begin(), vc["credentialType"].end(), t) == vc["credentialType"].end()) return false;
    return true;
}

// credentials

NEW(CredentialBuilder)
SET(CredentialBuilder, credentialType, jobjectArray, strs(e, v))
SET(CredentialBuilder, credentialSubject, jobject, R(e, v))
SET(CredentialBuilder, issuer, jobject, R(e, v))
SET(CredentialBuilder, validFrom, jlong, v)
SET(CredentialBuilder, validUntil, jlong, v)
J(jobject, credential_CredentialBuilder_credentialSubjectClaim, jstring k, jstring v) R(e, o)["claims"][str(e, k)] = str(e, v); return o; END
J(jobject, credential_CredentialBuilder_credentialSubjectClaimsJSON, jbyteArray v)
    R(e, o)["claims"].update(parse(bytes(e, v), "STATUS_CREDENTIAL_SUBJECT_FIELD_TYPE_MISMATCH"));
    return o;
END
J(jobject, credential_CredentialBuilder_signWith, jobject k, jlong at) R(e, o)["signer"] = key(e, k); R(e, o)["created"] = at; return o; END
J(jobject, credential_CredentialBuilder_finish)
    json c = R(e, o);
    if (!has(c, "credentialType")) fail("STATUS_CREDENTIAL_TYPE_MISSING");
    if (!has(c, "credentialSubject")) fail("STATUS_CREDENTIAL_SUBJECT_MISSING");
    if (!has(c, "issuer")) fail("STATUS_CREDENTIAL_ISSUER_MISSING");
    if (!has(c, "validFrom")) fail("STATUS_CREDENTIAL_VALID_FROM_MISSING");
    if (!has(c, "claims")) c["claims"] = json::object();
    return wrap(e, "credential/Credential", c);
END
DESTROY(credential_Credential)

J(jobject, account_Account_credentialIssue, jobject c)
    json vc = R(e, c);
    if (!has(vc, "signer")) fail("STATUS_CREDENTIAL_SIGNER_MISSING");
    vc["sig"] = sign(privOf(acct(e, o), vc["signer"]), unsignedText(vc, "sig"));
    return wrap(e, VC, vc);
END

GET(VerifiableCredential, credentialType, strs(e, j["credentialType"]))
GET(VerifiableCredential, credentialSubject, addr(e, j["credentialSubject"]))
GET(VerifiableCredential, issuer, addr(e, j["issuer"]))
static json signer(const json& vc) { json a = vc["issuer"]; a["k"] = vc["signer"]; return a; }
GET(VerifiableCredential, signer, addr(e, signer(j)))
TIME(VerifiableCredential, validFrom)
TIME(VerifiableCredential, validUntil)
TIME(VerifiableCredential, created)
J(void, credential_VerifiableCredential_validate) if (!validVc(R(e, o))) fail("STATUS_CREDENTIAL_SIGNATURE_INVALID"); END
GET(VerifiableCredential, encodeBytes, B(e, j.dump()))
J(jobject, credential_VerifiableCredential_credentialSubjectClaim, jstring k)
    json& c = R(e, o)["claims"];
    string n = str(e, k);
    return c.contains(n) ? (jobject)S(e, c[n].is_string() ? c[n].get<string>() : c[n].dump()) : nullptr;
END
GET(VerifiableCredential, credentialSubjectClaimsJSON, B(e, j["claims"].dump()))
J(jobject, credential_VerifiableCredential_00024Companion_decodeBytes, jbyteArray b)
    json vc = parse(bytes(e, b), "STATUS_CREDENTIAL_ENCODING_INVALID");
    for (auto f : {"credentialType", "credentialSubject", "issuer", "signer", "sig"})
        if (!has(vc, f)) fail("STATUS_CREDENTIAL_ENCODING_INVALID");
    return wrap(e, VC, vc);
END
DESTROY(credential_VerifiableCredential)

// the account's credentials and exchange log

template <class F> static jobject found(JNIEnv* e, const std::vector<json>& all, F match) {
    std::vector<jobject> r;
    for (auto& x : all) if (match(x)) r.push_back(wrap(e, VC, x));
    return arr(e, VC, r);
}

#define LOOKUP(M, MATCH, ...) J(jobject, account_Account_credential##M, ##__VA_ARGS__) \
    Account* a = acct(e, o); return found(e, a->creds, [&](const json& vc) { return MATCH; }); END
J(void, account_Account_credentialStore, jobject vc) acct(e, o)->creds.push_back(R(e, vc)); END
LOOKUP(Lookup, true)
LOOKUP(LookupByIssuer, vc["issuer"]["a"] == key(e, k), jobject k)
LOOKUP(LookupByBearer, vc["credentialSubject"]["a"] == key(e, k), jobject k)
LOOKUP(LookupByCredentialType, hasTypes(vc, strs(e, t)), jobjectArray t)
LOOKUP(LookupByCredentialHash, sha3(vc.dump()) == bytes(e, h), jbyteArray h)

J(void, account_Account_credentialExchangeTrack, jobject with, jobject vc, jobject license)
    json& c = R(e, vc);
    acct(e, o)->exchanges.push_back({{"w", key(e, with)}, {"h", hex(sha3(c.dump()))}, {"license", license != nullptr},
                                     {"at", now()}, {"vc", c}});
END

template <class F> static jobject exchanges(JNIEnv* e, jobject o, F match, bool credentials) {
    std::vector<jobject> r;
    for (auto& x : acct(e, o)->exchanges)
        if (match(x)) r.push_back(credentials ? wrap(e, VC, x["vc"]) : wrap(e, "credential/Exchange", x));
    return arr(e, credentials ? VC : "credential/Exchange", r);
}

#define EXCHANGES(M, MATCH, CREDS, ...) J(jobject, account_Account_credential##M, ##__VA_ARGS__) \
    return exchanges(e, o, [&](const json& x) { return MATCH; }, CREDS); END
EXCHANGES(ExchangeLog, true, false)
EXCHANGES(ExchangeLogWithAddress, x["w"] == key(e, k), false, jobject k)
EXCHANGES(ExchangeLogCredential, x["h"] == hex(sha3(R(e, vc).dump())), false, jobject vc)
EXCHANGES(SharedWithAddress, x["w"] == key(e, k), true, jobject k)
EXCHANGES(SharedWithAddressByCredentialType, x["w"] == key(e, k) && hasTypes(x["vc"], strs(e, t)), true, jobject k, jobjectArray t)

GET(Exchange, withAddress, pk(e, j["w"]))
GET(Exchange, credentialHash, Bh(e, j["h"]))
GET(Exchange, underLicense, j["license"] ? make(e, "credential/License") : nullptr)
J(jlong, credential_Exchange_sharedAt) return R(e, o)["at"].get<jlong>(); END
DESTROY(credential_Exchange)

// presentations

NEW(PresentationBuilder)
SET(PresentationBuilder, presentationType, jobjectArray, strs(e, v))
SET(PresentationBuilder, holder, jobject, R(e, v))
J(jobject, credential_PresentationBuilder_credentialAdd, jobject v) R(e, o)["credentials"].push_back(R(e, v)); return o; END
J(jobject, credential_PresentationBuilder_finish)
    json p = R(e, o);
    if (!has(p, "presentationType")) fail("STATUS_PRESENTATION_TYPE_MISSING");
    if (!has(p, "holder")) fail("STATUS_PRESENTATION_HOLDER_MISSING");
    if (!p.contains("credentials")) p["credentials"] = json::array();
    return wrap(e, "credential/Presentation", p);
END
DESTROY(credential_Presentation)

static void signVp(Account* a, json& vp) {
    string k = vp["holder"]["a"];
    vp["sigs"][k] = sign(privOf(a, k), unsignedText(vp, "sigs"));
}

J(jobject, account_Account_presentationIssue, jobject p)
    json vp = R(e, p);
    signVp(acct(e, o), vp);
    return wrap(e, "credential/VerifiablePresentation", vp);
END
J(void, account_Account_presentationSign, jobject vp) signVp(acct(e, o), R(e, vp)); END
J(void, account_Account_presentationStore, jobject vp) acct(e, o)->pres.push_back(R(e, vp)); END

void validateVp(const json& vp) {
    json sigs = vp.value("sigs", json::object());
    for (auto& [k, sig] : sigs.items())
        if (!verify(k, unsignedText(vp, "sigs"), sig)) fail("STATUS_PRESENTATION_SIGNATURE_INVALID");
    if (!sigs.contains(vp["holder"]["a"])) fail("STATUS_PRESENTATION_SIGNER_MISSING"); // the holder's own signature
    for (auto& vc : vp["credentials"]) if (!validVc(vc)) fail("STATUS_CREDENTIAL_SIGNATURE_INVALID");
}

GET(VerifiablePresentation, presentationType, strs(e, j["presentationType"]))
GET(VerifiablePresentation, holder, addr(e, j["holder"]))
GET(VerifiablePresentation, credentials, wraps(e, VC, j["credentials"]))
J(void, credential_VerifiablePresentation_validate) validateVp(R(e, o)); END
GET(VerifiablePresentation, encodeBytes, B(e, j.dump()))
J(jobject, credential_VerifiablePresentation_00024Companion_decodeBytes, jbyteArray b)
    json vp = parse(bytes(e, b), "STATUS_PRESENTATION_ENCODING_INVALID");
    for (auto f : {"presentationType", "holder", "credentials", "sigs"})
        if (!vp.contains(f)) fail("STATUS_PRESENTATION_ENCODING_INVALID");
    return wrap(e, "credential/VerifiablePresentation", vp);
END
DESTROY(credential_VerifiablePresentation)

// trusted issuer registries: issuer DID -> credential type -> granted and revoked times

#define REGISTRY(M) J(jobject, credential_TrustedIssuerRegistry_00024Companion_##M) \
    return wrap(e, "credential/TrustedIssuerRegistry", {{"issuers", json::object()}}); END
REGISTRY(production)
REGISTRY(sandbox)
REGISTRY(create)
J(jobject, credential_TrustedIssuerRegistry_00024Companion_defaultCredentialTypes)
    return (jobject)strs(e, {"VerifiableCredential", "EmailCredential", "PhoneCredential", "PassportCredential", "LivenessCredential"});
END
J(jlong, credential_TrustedIssuerRegistry_00024Companion_defaultIssuerEpoch) return 1704067200; END // 2024-01-01

static bool authorityAt(const json& reg, const string& issuer, const string& type, long at) {
    const json& is = reg["issuers"];
    if (!is.contains(issuer) || !is[issuer].contains(type)) return false;
    const json& a = is[issuer][type];
    return a["granted"].get<long>() <= at && (a["revoked"].is_null() || at < a["revoked"].get<long>());
}

static json& authority(JNIEnv* e, jobject o, jobject issuer) {
    json& is = R(e, o)["issuers"];
    string d = did(R(e, issuer));
    if (!is.contains(d)) fail("STATUS_CREDENTIAL_REGISTRY_ISSUER_NOT_FOUND");
    return is[d];
}

J(jboolean, credential_TrustedIssuerRegistry_addIssuer, jobject i)
    json& is = R(e, o)["issuers"];
    string d = did(R(e, i));
    if (is.contains(d)) return false;
    is[d] = json::object();
    return true;
END
J(jboolean, credential_TrustedIssuerRegistry_removeIssuer, jobject i) return R(e, o)["issuers"].erase(did(R(e, i))) > 0; END
J(void, credential_TrustedIssuerRegistry_grantAuthority, jobject i, jstring t, jlong granted, jobject revoked)
    json r = revoked ? json(unboxLong(e, revoked)) : json();
    authority(e, o, i)[str(e, t)] = {{"granted", granted}, {"revoked", r}};
END
J(void, credential_TrustedIssuerRegistry_revokeAuthority, jobject i, jstring t, jlong revoked)
    json& a = authority(e, o, i);
    if (!a.contains(str(e, t))) fail("STATUS_CREDENTIAL_REGISTRY_ISSUER_NO_AUTHORITY");
    a[str(e, t)]["revoked"] = revoked;
END
J(jboolean, credential_TrustedIssuerRegistry_authorityAt, jobject i, jstring t, jlong at)
    return authorityAt(R(e, o), did(R(e, i)), str(e, t), at);
END
J(jobject, credential_TrustedIssuerRegistry_authorityFor, jobject i)
    json types = json::array();
    for (auto& [t, a] : authority(e, o, i).items()) types.push_back(t);
    return (jobject)strs(e, types);
END
DESTROY(credential_TrustedIssuerRegistry)

J(void, account_Account_credentialGraphValidFor, jobject address, jobject registry, jobjectArray vps, jobject cb)
    TRY
        acct(e, o);
        json& reg = R(e, registry);
        std::vector<jobject> r;
        for (jsize i = 0; i < e->GetArrayLength(vps); i++) {
            json& vp = R(e, e->GetObjectArrayElement(vps, i));
            try { validateVp(vp); } catch (Err&) { continue; } // an invalid presentation contributes none
            for (auto& vc : vp["credentials"]) {
                bool ok = vc["credentialSubject"]["a"] == R(e, address)["a"];
                for (auto& t : vc["credentialType"]) ok = ok && authorityAt(reg, did(vc["issuer"]), t, vc.value("created", 0L));
                if (ok) r.push_back(wrap(e, VC, vc));
            }
        }
        OK(arr(e, VC, r));
    FAILS(arr(e, VC, {}))
END
