// Part of the stand-in for libself: message contents, their builders, decoders and summaries.
// A builder's record is the JSON object of what was set, each value under its setter's name;
// finish() adds a new id and the content type, and decode() hands back a copy of that record.
#include "self.hpp"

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

json summary(const json& c) {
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
DESCRIBED(descriptionType, j["t"], en(e, "message/ContentSummaryDescriptionType", j["t"]))
DESCRIBED(chatMessage, "CHAT_MESSAGE", S(e, v))
DESCRIBED(chatReference, "CHAT_REFERENCE", Bh(e, v))
DESCRIBED(chatAttachment, "CHAT_ATTACHMENT", wrap(e, "asset/BinaryObject", v))
DESCRIBED(credential, "CREDENTIAL", strs(e, v))
DESCRIBED(presentation, "PRESENTATION", strs(e, v))
DESCRIBED(asset, "ASSET", wrap(e, "asset/BinaryObject", v))
DESCRIBED(signature, "SIGNATURE", en(e, "message/SigningPayloadType", v))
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
