// Part of the stand-in for libself: message contents, their builders, decoders and summaries.
// A builder's record is the JSON object of what was set, each value under its setter's name;
// finish() adds a new id and the content type, and decode() hands back a copy of that record.
#include "self.hpp"
#include <qrencode.h>

#define BUILDER(N, TYPE) \
    J(jlong, message_##N##_00024Companion_initialize) return (jlong) new json(json::object()); END \
    J(jobject, message_##N##_finish) \
        json c = R(e, o); \
        c["id"] = hex(rnd(20)); \
        c["contentType"] = TYPE; \
        return wrap(e, "message/Content", c); \
    END \
    DESTROY(message_##N)
#define DECODED(N, TYPE) \
    J(jobject, message_##N##_00024Companion_decode, jobject c) \
        if (R(e, c)["contentType"] != TYPE) fail("STATUS_MESSAGE_CONTENT_NOT_SUPPORTED"); \
        return wrap(e, "message/" #N, R(e, c)); \
    END \
    DESTROY(message_##N)
#define SET(N, F, T, V) J(jobject, message_##N##_##F, T v) R(e, o)[#F] = V; return o; END
#define ADD(N, F, T, V) J(jobject, message_##N##_##F, T v) R(e, o)[#F].push_back(V); return o; END
#define GET(N, M, F, EXPR) J(jobject, message_##N##_##M) json v = R(e, o).value(F, json()); return (jobject)(EXPR); END

static jobject Sn(JNIEnv* e, const json& v) { return v.is_string() ? S(e, v) : nullptr; }
static json list(const json& v) { return v.is_array() ? v : json::array(); }
static jobject ids(JNIEnv* e, const json& v) { return arr(e, "[B", list(v), [&](const json& x) { return (jobject)Bh(e, x); }); }

static json summary(const json& c) {
    json d = json::array();
    auto add = [&](const char* t, const json& v) { d.push_back({{"t", t}, {"v", v}}); };
    string type = c["contentType"];
    if (type == "CHAT") {
        if (c.contains("message")) add("CHAT_MESSAGE", c["message"]);
        if (c.contains("reference")) add("CHAT_REFERENCE", c["reference"]);
        for (auto& b : list(c.value("attach", json()))) add("CHAT_ATTACHMENT", b);
    }
    for (auto& x : list(c.value("credential", json()))) add("CREDENTIAL", x["credentialType"]);
    for (auto& x : list(c.value("presentation", json()))) add("PRESENTATION", x["presentationType"]);
    for (auto& x : list(c.value("asset", json()))) add("ASSET", x);
    if (type == "SIGNING_REQUEST")
        for (auto& x : list(c.value("payload", json()))) add("SIGNATURE", x["payloadType"]);
    return {{"id", c["id"]}, {"contentType", type}, {"d", d}};
}

// contents and summaries

#define IDENTIFIED(N) \
    GET(N, id, "id", Bh(e, v)) \
    GET(N, contentType, "contentType", en(e, "message/ContentType", v)) \
    DESTROY(message_##N)
IDENTIFIED(Content)
IDENTIFIED(ContentSummary)
J(jobject, message_Content_summary) return wrap(e, "message/ContentSummary", summary(R(e, o))); END
GET(ContentSummary, descriptions, "d", wraps(e, "message/ContentSummaryDescription", v))

#define DESCRIBED(M, T, EXPR) J(jobject, message_ContentSummaryDescription_##M) \
    json& j = R(e, o); json& v = j["v"]; return j["t"] == T ? (jobject)(EXPR) : nullptr; END
DESCRIBED(chatMessage, "CHAT_MESSAGE", S(e, v))
DESCRIBED(chatReference, "CHAT_REFERENCE", Bh(e, v))
DESCRIBED(chatAttachment, "CHAT_ATTACHMENT", wrap(e, "asset/BinaryObject", v))
DESCRIBED(credential, "CREDENTIAL", strs(e, v))
DESCRIBED(presentation, "PRESENTATION", strs(e, v))
DESCRIBED(asset, "ASSET", wrap(e, "asset/BinaryObject", v))
DESCRIBED(signature, "SIGNATURE", en(e, "message/SigningPayloadType", v))
GET(ContentSummaryDescription, descriptionType, "t", en(e, "message/ContentSummaryDescriptionType", v))
DESTROY(message_ContentSummaryDescription)

// chat and receipt

BUILDER(ChatBuilder, "CHAT")
SET(ChatBuilder, message, jstring, str(e, v))
SET(ChatBuilder, reference, jbyteArray, hex(bytes(e, v)))
ADD(ChatBuilder, attach, jobject, R(e, v))
DECODED(Chat, "CHAT")
GET(Chat, message, "message", S(e, v.is_string() ? v.get<string>() : ""))
GET(Chat, referencing, "reference", Bh(e, v))
GET(Chat, attachments, "attach", wraps(e, "asset/BinaryObject", list(v)))

BUILDER(ReceiptBuilder, "RECEIPT")
ADD(ReceiptBuilder, read, jbyteArray, hex(bytes(e, v)))
ADD(ReceiptBuilder, delivered, jbyteArray, hex(bytes(e, v)))
DECODED(Receipt, "RECEIPT")
GET(Receipt, read, "read", ids(e, v))
GET(Receipt, delivered, "delivered", ids(e, v))

// binary objects, kept by accounts and uploaded encrypted to the network's object server

J(jobject, asset_BinaryObject_00024Companion_create, jstring mime, jbyteArray data)
    string d = bytes(e, data);
    return wrap(e, "asset/BinaryObject", {{"id", hex(rnd(20))}, {"mimeType", str(e, mime)}, {"hash", hex(sha3(d))}, {"data", hex(d)}});
END
#define OBJECT(M) J(jobject, asset_BinaryObject_##M) return (jobject)Bh(e, R(e, o).value(#M, json())); END
OBJECT(id)
OBJECT(key)
OBJECT(hash)
OBJECT(data)
J(jobject, asset_BinaryObject_mimeType) return (jobject)S(e, R(e, o)["mimeType"]); END
DESTROY(asset_BinaryObject)

J(void, account_Account_objectStore, jobject b) acct(e, o)->objects[R(e, b)["id"]] = R(e, b); END
J(jobject, account_Account_objectRetrieve, jbyteArray id)
    Account* a = acct(e, o);
    string k = hex(bytes(e, id));
    if (!a->objects.count(k)) fail("STATUS_OBJECT_NOT_FOUND");
    return wrap(e, "asset/BinaryObject", a->objects[k]);
END

J(void, account_Account_objectUpload, jobject b, jboolean persist, jobject cb)
    TRY
        Account* a = acct(e, o);
        LOCK;
        json& j = R(e, b);
        if (!j.contains("data")) fail("STATUS_OBJECT_DATA_INVALID");
        string k = rnd(32);
        net().objects[j["id"]] = seal(k, unhex(j["data"]));
        j["key"] = hex(k);
        if (persist) a->objects[j["id"]] = j;
        OK();
    FAILS()
END

J(void, account_Account_objectDownload, jobject b, jobject cb)
    TRY
        acct(e, o);
        LOCK;
        json j = R(e, b);
        if (!j.contains("id")) fail("STATUS_OBJECT_ID_MISSING");
        if (!j.contains("key")) fail("STATUS_OBJECT_KEY_MISSING");
        if (!net().objects.count(j["id"])) fail("STATUS_OBJECT_NOT_FOUND");
        string plain;
        if (!open(unhex(j["key"]), net().objects[j["id"]], plain)) fail("STATUS_CRYPTO_AEAD_DECRYPT_FAILED");
        j["data"] = hex(plain);
        OK(wrap(e, "asset/BinaryObject", j));
    FAILS(nullptr)
END

// introductions and credential messages

#define LIST(N, M, F, C) GET(N, M, F, wraps(e, C, list(v)))
#define NULLABLE_LIST(N, M, F, C) GET(N, M, F, list(v).empty() ? nullptr : wraps(e, C, v))
#define VPS "credential/VerifiablePresentation"
#define BOS "asset/BinaryObject"

BUILDER(IntroductionBuilder, "INTRODUCTION")
SET(IntroductionBuilder, documentAddress, jobject, key(e, v))
ADD(IntroductionBuilder, presentation, jobject, R(e, v))
ADD(IntroductionBuilder, asset, jobject, R(e, v))
ADD(IntroductionBuilder, token, jobject, R(e, v))
DECODED(Introduction, "INTRODUCTION")
GET(Introduction, documentAddress, "documentAddress", pk(e, v))
NULLABLE_LIST(Introduction, presentations, "presentation", VPS)
LIST(Introduction, assets, "asset", BOS)
LIST(Introduction, tokens, "token", "token/Token")

BUILDER(CredentialBuilder, "CREDENTIAL")
ADD(CredentialBuilder, presentation, jobject, R(e, v))
ADD(CredentialBuilder, credential, jobject, R(e, v))
ADD(CredentialBuilder, asset, jobject, R(e, v))
DECODED(Credential, "CREDENTIAL")
LIST(Credential, presentations, "presentation", VPS)
LIST(Credential, credentials, "credential", VC)
LIST(Credential, assets, "asset", BOS)

// requests and responses

#define RESPONSE_BUILDER(N, TYPE) \
    BUILDER(N, TYPE) \
    SET(N, responseTo, jbyteArray, hex(bytes(e, v))) \
    SET(N, status, jobject, nm(e, v))
#define RESPONSE(N, TYPE) \
    DECODED(N, TYPE) \
    GET(N, responseTo, "responseTo", Bh(e, v)) \
    GET(N, status, "status", en(e, "message/ResponseStatus", v.is_string() ? v.get<string>() : "UNKNOWN")) \
    GET(N, errorMessage, "errorMessage", Sn(e, v))

BUILDER(DiscoveryRequestBuilder, "DISCOVERY_REQUEST")
SET(DiscoveryRequestBuilder, keyPackage, jobject, R(e, v))
SET(DiscoveryRequestBuilder, expires, jlong, v)
DECODED(DiscoveryRequest, "DISCOVERY_REQUEST")
GET(DiscoveryRequest, keyPackage, "keyPackage", wrap(e, "crypto/KeyPackage", v))
J(jlong, message_DiscoveryRequest_expires) return R(e, o).value("expires", 0L); END
RESPONSE_BUILDER(DiscoveryResponseBuilder, "DISCOVERY_RESPONSE")
RESPONSE(DiscoveryResponse, "DISCOVERY_RESPONSE")

J(jobject, message_SigningIdentityDocumentOperation_00024Companion_create, jobject doc, jobject op)
    return wrap(e, "message/SigningPayload", {{"payloadType", "IDENTITY_DOCUMENT_OPERATION"}, {"documentAddress", key(e, doc)}, {"operation", R(e, op)}});
END
J(jobject, message_SigningIdentityDocumentOperation_00024Companion_decode, jobject p)
    if (R(e, p)["payloadType"] != "IDENTITY_DOCUMENT_OPERATION") fail("STATUS_MESSAGE_PAYLOAD_INVALID");
    return wrap(e, "message/SigningIdentityDocumentOperation", R(e, p));
END
GET(SigningIdentityDocumentOperation, documentAddress, "documentAddress", pk(e, v))
GET(SigningIdentityDocumentOperation, operation, "operation", wrap(e, "identity/Operation", v))
DESTROY(message_SigningIdentityDocumentOperation)
GET(SigningPayload, payloadType, "payloadType", en(e, "message/SigningPayloadType", v))
DESTROY(message_SigningPayload)

BUILDER(SigningRequestBuilder, "SIGNING_REQUEST")
ADD(SigningRequestBuilder, payload, jobject, R(e, v))
J(jobject, message_SigningRequestBuilder_requireLiveness) R(e, o)["requireLiveness"] = true; return o; END
DECODED(SigningRequest, "SIGNING_REQUEST")
LIST(SigningRequest, payloads, "payload", "message/SigningPayload")
J(jboolean, message_SigningRequest_requiresLiveness) return R(e, o).value("requireLiveness", false); END
J(jlong, message_SigningRequest_expires) return R(e, o).value("expires", 0L); END

RESPONSE_BUILDER(SigningResponseBuilder, "SIGNING_RESPONSE")
J(jobject, message_SigningResponseBuilder_payload, jobject p, jobjectArray signers)
    json s = json::array();
    for (jsize i = 0; i < e->GetArrayLength(signers); i++) s.push_back(key(e, e->GetObjectArrayElement(signers, i)));
    json payload = R(e, p);
    payload["signers"] = s;
    R(e, o)["payload"].push_back(payload);
    return o;
END
ADD(SigningResponseBuilder, presentation, jobject, R(e, v))
ADD(SigningResponseBuilder, asset, jobject, R(e, v))
RESPONSE(SigningResponse, "SIGNING_RESPONSE")
LIST(SigningResponse, payloads, "payload", "message/SigningPayload")
NULLABLE_LIST(SigningResponse, presentations, "presentation", VPS)
LIST(SigningResponse, assets, "asset", BOS)

// credential presentation

J(jobject, message_CredentialPresentationDetailParameter_00024Companion_create, jobject op, jstring f, jstring v)
    return wrap(e, "message/CredentialPresentationDetailParameter", {{"operator", nm(e, op)}, {"claimField", str(e, f)}, {"claimValue", str(e, v)}});
END
GET(CredentialPresentationDetailParameter, operator, "operator", en(e, "message/ComparisonOperator", v))
GET(CredentialPresentationDetailParameter, claimField, "claimField", S(e, v))
GET(CredentialPresentationDetailParameter, claimValue, "claimValue", S(e, v))
DESTROY(message_CredentialPresentationDetailParameter)
GET(CredentialPresentationDetail, credentialType, "credentialType", strs(e, v))
LIST(CredentialPresentationDetail, parameters, "parameters", "message/CredentialPresentationDetailParameter")
DESTROY(message_CredentialPresentationDetail)

BUILDER(CredentialPresentationRequestBuilder, "CREDENTIAL_PRESENTATION_REQUEST")
SET(CredentialPresentationRequestBuilder, presentationType, jobjectArray, strs(e, v))
J(jobject, message_CredentialPresentationRequestBuilder_details, jobjectArray types, jobjectArray params)
    json p = json::array();
    for (jsize i = 0; i < e->GetArrayLength(params); i++) p.push_back(R(e, e->GetObjectArrayElement(params, i)));
    R(e, o)["details"].push_back({{"credentialType", strs(e, types)}, {"parameters", p}});
    return o;
END
SET(CredentialPresentationRequestBuilder, expires, jlong, v)
ADD(CredentialPresentationRequestBuilder, proof, jobject, R(e, v))
DECODED(CredentialPresentationRequest, "CREDENTIAL_PRESENTATION_REQUEST")
GET(CredentialPresentationRequest, presentationType, "presentationType", strs(e, list(v)))
LIST(CredentialPresentationRequest, details, "details", "message/CredentialPresentationDetail")
LIST(CredentialPresentationRequest, proof, "proof", VPS)
J(jlong, message_CredentialPresentationRequest_expires) return R(e, o).value("expires", 0L); END

RESPONSE_BUILDER(CredentialPresentationResponseBuilder, "CREDENTIAL_PRESENTATION_RESPONSE")
ADD(CredentialPresentationResponseBuilder, presentation, jobject, R(e, v))
RESPONSE(CredentialPresentationResponse, "CREDENTIAL_PRESENTATION_RESPONSE")
LIST(CredentialPresentationResponse, presentations, "presentation", VPS)

// credential verification

static const char* KINDS[] = {"String", "Long", "Integer", "Double", "Boolean"};

BUILDER(CredentialVerificationRequestBuilder, "CREDENTIAL_VERIFICATION_REQUEST")
SET(CredentialVerificationRequestBuilder, credentialType, jobjectArray, strs(e, v))
ADD(CredentialVerificationRequestBuilder, proof, jobject, R(e, v))
J(jobject, message_CredentialVerificationRequestBuilder_evidence, jstring t, jobject b)
    R(e, o)["evidence"].push_back({{"evidenceType", str(e, t)}, {"binaryObject", R(e, b)}});
    return o;
END
J(jobject, message_CredentialVerificationRequestBuilder_parameters, jstring k, jobject v)
    int i = 0;
    while (i < 5 && !e->IsInstanceOf(v, cls(e, string("java/lang/") + KINDS[i]))) i++;
    jclass c = e->GetObjectClass(v);
    json value = i == 0 ? json(str(e, (jstring)v))
        : i == 1 ? json(e->CallLongMethod(v, e->GetMethodID(c, "longValue", "()J")))
        : i == 2 ? json(e->CallIntMethod(v, e->GetMethodID(c, "intValue", "()I")))
        : i == 3 ? json(e->CallDoubleMethod(v, e->GetMethodID(c, "doubleValue", "()D")))
        : i == 4 ? json((bool)e->CallBooleanMethod(v, e->GetMethodID(c, "booleanValue", "()Z")))
        : (fail("STATUS_MESSAGE_UNSUPPORTED_PARAMETER_TYPE"), json());
    R(e, o)["parameters"].push_back({{"key", str(e, k)}, {"value", value}, {"kind", KINDS[i]}});
    return o;
END
SET(CredentialVerificationRequestBuilder, expires, jlong, v)
J(jobject, message_CredentialVerificationRequestBuilder_integrityCheck) R(e, o)["integrityCheck"] = true; return o; END
DECODED(CredentialVerificationRequest, "CREDENTIAL_VERIFICATION_REQUEST")
GET(CredentialVerificationRequest, credentialType, "credentialType", strs(e, list(v)))
LIST(CredentialVerificationRequest, proof, "proof", VPS)
LIST(CredentialVerificationRequest, evidence, "evidence", "message/CredentialVerificationEvidence")
LIST(CredentialVerificationRequest, parameters, "parameters", "message/CredentialVerificationParameter")
J(jlong, message_CredentialVerificationRequest_expires) return R(e, o).value("expires", 0L); END
GET(CredentialVerificationEvidence, evidenceType, "evidenceType", S(e, v))
GET(CredentialVerificationEvidence, binaryObject, "binaryObject", wrap(e, BOS, v))
DESTROY(message_CredentialVerificationEvidence)
GET(CredentialVerificationParameter, key, "key", S(e, v))
J(jobject, message_CredentialVerificationParameter_value)
    json& p = R(e, o);
    string kind = p["kind"], sig = kind == "Long" ? "J" : kind == "Integer" ? "I" : kind == "Double" ? "D" : "Z";
    if (kind == "String") return (jobject)S(e, p["value"]);
    jclass c = cls(e, "java/lang/" + kind);
    jmethodID m = e->GetStaticMethodID(c, "valueOf", ("(" + sig + ")Ljava/lang/" + kind + ";").c_str());
    json& v = p["value"];
    return kind == "Long" ? e->CallStaticObjectMethod(c, m, v.get<jlong>())
        : kind == "Integer" ? e->CallStaticObjectMethod(c, m, v.get<jint>())
        : kind == "Double" ? e->CallStaticObjectMethod(c, m, v.get<jdouble>())
        : e->CallStaticObjectMethod(c, m, (jboolean)v.get<bool>());
END
DESTROY(message_CredentialVerificationParameter)

RESPONSE_BUILDER(CredentialVerificationResponseBuilder, "CREDENTIAL_VERIFICATION_RESPONSE")
ADD(CredentialVerificationResponseBuilder, credential, jobject, R(e, v))
RESPONSE(CredentialVerificationResponse, "CREDENTIAL_VERIFICATION_RESPONSE")
LIST(CredentialVerificationResponse, credentials, "credential", VC)

// anonymous messages and their QR codes (libqrencode)

#define ANONYMOUS(M) J(jobject, event_AnonymousMessage_##M) json& j = R(e, o); return (jobject)
J(jobject, event_AnonymousMessage_00024Companion_fromContent, jobject c)
    return wrap(e, "event/AnonymousMessage", {{"id", hex(rnd(20))}, {"content", R(e, c)}, {"flags", json::array()}});
END
J(jobject, event_AnonymousMessage_00024Companion_decodeBytes, jbyteArray b)
    json m = parse(bytes(e, b), "STATUS_MESSAGE_ENCODING_INVALID");
    if (!m.contains("id") || !m.contains("content") || !m.contains("flags")) fail("STATUS_MESSAGE_ENCODING_INVALID");
    return wrap(e, "event/AnonymousMessage", m);
END
ANONYMOUS(id) Bh(e, j["id"]); END
ANONYMOUS(content) wrap(e, "message/Content", j["content"]); END
ANONYMOUS(encodeBytes) B(e, j.dump()); END
ANONYMOUS(flags) itemSet(e, "event/FlagSet", "event/Flag", j["flags"]); END
J(void, event_AnonymousMessage_setFlags, jobject f) R(e, o)["flags"] = items(e, f, "event/Flag"); END
DESTROY(event_AnonymousMessage)

J(jobject, event_AnonymousMessage_encodeQR, jobject encoding)
    string data = R(e, o).dump(), out;
    QRcode* q = QRcode_encodeData(data.size(), (const unsigned char*)data.data(), 0, QR_ECLEVEL_L);
    if (!q) fail("STATUS_WEBSOCKET_PROTOCOL_PAYLOAD_TOO_LARGE");
    int w = q->width, m = 4; // quiet zone of four modules
    auto dark = [&](int x, int y) { return x >= 0 && y >= 0 && x < w && y < w && (q->data[y * w + x] & 1); };
    if (nm(e, encoding) == "SVG") {
        out = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 " + std::to_string(w + 2 * m) + " "
            + std::to_string(w + 2 * m) + "\"><rect width=\"100%\" height=\"100%\" fill=\"#fff\"/><path d=\"";
        for (int y = 0; y < w; y++)
            for (int x = 0; x < w; x++)
                if (dark(x, y)) out += "M" + std::to_string(x + m) + " " + std::to_string(y + m) + "h1v1h-1z";
        out += "\"/></svg>\n";
    } else { // two rows of modules per line of half blocks, dark modules drawn
        for (int y = -m; y < w + m; y += 2) {
            for (int x = -m; x < w + m; x++)
                out += dark(x, y) ? (dark(x, y + 1) ? "\u2588" : "\u2580") : (dark(x, y + 1) ? "\u2584" : " ");
            out += "\n";
        }
    }
    QRcode_free(q);
    return (jobject)B(e, out);
END
