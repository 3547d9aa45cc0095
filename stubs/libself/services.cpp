// Part of the stand-in for libself: push tokens and notifications (the push service writes each
// payload to the recipient's storage path), key backup and restore, and document scanning.
#include "self.hpp"
#include <filesystem>
#include <fstream>
#include <sstream>

#define PUSH(M) J(jobject, platform_Push_00024Companion_##M, jobject app, jstring credential) return make(e, "platform/Push"); END
PUSH(fcm)
PUSH(apns)

J(jobject, account_Account_tokenIssuePush, jobject forAddress, jobject provider, jobject push, jboolean delegatable)
    string k = key(e, forAddress), p = privOf(acct(e, o), k);
    json t = {{"type", "push"}, {"for", k}, {"provider", key(e, provider)}, {"delegatable", (bool)delegatable}, {"iat", now()}};
    t["sig"] = sign(p, unsignedText(t, "sig"));
    return wrap(e, "token/Token", t);
END

J(void, account_Account_tokenStore, jobject from, jobject to, jobject forAddress, jobject token)
    acct(e, o)->tokens.push_back({{"from", key(e, from)}, {"to", key(e, to)}, {"for", key(e, forAddress)}, {"token", R(e, token)}});
END

// a notification is sealed for the push token's provider exchange key: ephemeral X25519 public
// key, then the ChaCha20-Poly1305 box under SHA3-256 of the shared secret and that key, as hex
static string boxKey(const string& priv, const string& pubHex, const string& ephemeral) {
    return sha3(dh(priv, pubHex) + ephemeral);
}

J(void, account_Account_notificationSend, jobject to, jobject summary, jobject cb)
    TRY
        Account* a = acct(e, o);
        LOCK;
        string t = key(e, to);
        Account* recipient = routed(t);
        const json* stored = nullptr;
        for (auto& x : a->tokens) if (x["for"] == t && x["token"].value("type", "") == "push") stored = &x;
        if (!stored) fail("STATUS_VALUE_NOT_FOUND");
        const json& token = (*stored)["token"];
        if (!verify(t, unsignedText(token, "sig"), token.value("sig", ""))) fail("STATUS_TOKEN_SIGNATURE_INVALID");
        json n = {{"id", hex(rnd(20))}, {"t", t}, {"f", (*stored)["to"]}, {"summary", R(e, summary)}};
        string eph = rnd(32), epub = unhex(pubOf(eph, true));
        string payload = hex(epub + seal(boxKey(eph, token["provider"], epub), n.dump()));
        std::filesystem::path dir = std::filesystem::path(recipient->cfg["storagePath"].get<string>()) / "notifications";
        std::filesystem::create_directories(dir);
        std::ofstream(dir / n["id"].get<string>()) << payload;
        OK();
    FAILS()
END

J(jobject, account_Account_notificationReceive, jobject forAddress, jstring payload)
    string priv = privOf(acct(e, o), key(e, forAddress), true), raw = unhex(str(e, payload), "STATUS_MESSAGE_PAYLOAD_INVALID"), plain;
    if (raw.size() < 60) fail("STATUS_MESSAGE_PAYLOAD_INVALID");
    if (!open(boxKey(priv, hex(raw.substr(0, 32)), raw.substr(0, 32)), raw.substr(32), plain)) fail("STATUS_CRYPTO_BOX_OPEN_FAILED");
    return wrap(e, "event/Notification", parse(plain, "STATUS_MESSAGE_PAYLOAD_INVALID"));
END
J(jobject, event_Notification_id) return Bh(e, R(e, o)["id"]); END
J(jobject, event_Notification_contentSummary) return wrap(e, "message/ContentSummary", R(e, o)["summary"]); END

// key backup: escrowed on the network under the presentation's holder

J(void, account_Account_backupKeyCreate, jobject vp, jbyteArray k, jobject cb)
    TRY
        acct(e, o);
        LOCK;
        json& p = R(e, vp);
        validateVp(p);
        net().escrow[p["holder"]["a"]] = {{"key", hex(bytes(e, k))}, {"credentials", p["credentials"]}};
        OK();
    FAILS()
END

J(void, account_Account_00024Companion_backupKeyRestore, jstring rpc, jstring object, jobject vp, jobject backupImage,
  jobject restoreImage, jobject onIntegrity, jobject cb)
    TRY
        LOCK;
        string holder = R(e, vp)["holder"]["a"];
        integrity(e, onIntegrity, {{"restore", holder}, {"rpc", str(e, rpc)}});
        validateVp(R(e, vp));
        json b = R(e, backupImage).value("data", json()), r = R(e, restoreImage).value("data", json());
        if (b.is_null() || b != r) fail("STATUS_CREDENTIAL_LIVENESS_REQUIREMENTS_NOT_MET");
        if (!net().escrow.count(holder)) fail("STATUS_RPC_NOT_FOUND");
        json& x = net().escrow[holder];
        OK(B(e, unhex(x["key"])), wraps(e, VC, x["credentials"]));
    FAILS(B(e, ""), arr(e, VC, {}))
END

// document scan: the image's data is read as OCR text holding a passport's machine-readable zone

static int checkDigit(const string& s) {
    int sum = 0, w[] = {7, 3, 1};
    for (size_t i = 0; i < s.size(); i++) sum += (isdigit(s[i]) ? s[i] - '0' : isupper(s[i]) ? s[i] - 'A' + 10 : 0) * w[i % 3];
    return sum % 10;
}

static string field(const string& s) { // fillers become spaces, trimmed
    string r = s;
    for (char& c : r) if (c == '<') c = ' ';
    r.erase(r.find_last_not_of(' ') + 1);
    return r.substr(std::min(r.size(), r.find_first_not_of(' ')));
}

J(void, account_Account_documentScan, jobject image, jobject cb)
    TRY
        acct(e, o);
        std::vector<string> lines;
        std::stringstream s(unhex(R(e, image).value("data", "")));
        for (string l; std::getline(s, l);) {
            l.erase(0, l.find_first_not_of(" \t"));
            l.erase(l.find_last_not_of(" \t\r") + 1);
            lines.push_back(l);
        }
        size_t i = 0;
        while (i + 1 < lines.size() && !(lines[i].size() == 44 && lines[i][0] == 'P' && lines[i + 1].size() == 44)) i++;
        if (i + 1 >= lines.size()) fail("STATUS_OBJECT_DATA_INVALID");
        const string &l1 = lines[i], &l2 = lines[i + 1];
        for (auto [from, len, at] : {std::tuple{0, 9, 9}, {13, 6, 19}, {21, 6, 27}, {28, 14, 42}})
            if ((l2[at] == '<' ? 0 : l2[at] - '0') != checkDigit(l2.substr(from, len))) fail("STATUS_OBJECT_DATA_INVALID");
        if (l2[43] - '0' != checkDigit(l2.substr(0, 10) + l2.substr(13, 7) + l2.substr(21, 22))) fail("STATUS_OBJECT_DATA_INVALID");
        string names = l1.substr(5);
        size_t split = names.find("<<");
        std::map<string, string> v = {
            {"documentNumber", field(l2.substr(0, 9))}, {"nationality", field(l2.substr(10, 3))},
            {"dateOfBirth", l2.substr(13, 6)}, {"sex", string(1, l2[20])}, {"expiryDate", l2.substr(21, 6)},
            {"issuingCountry", field(l1.substr(2, 3))}, {"surname", field(names.substr(0, split))},
            {"givenNames", split == string::npos ? "" : field(names.substr(split + 2))}};
        jclass c = cls(e, "java/util/HashMap");
        jobject map = e->NewObject(c, e->GetMethodID(c, "<init>", "()V"));
        jmethodID put = e->GetMethodID(c, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
        for (auto& [k, x] : v) e->CallObjectMethod(map, put, S(e, k), S(e, x));
        OK(S(e, "passport"), map);
    FAILS(nullptr, nullptr)
END
