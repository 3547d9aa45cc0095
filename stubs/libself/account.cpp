// Part of the stand-in for libself: accounts, keychain, registration, inboxes, connections, groups,
// messaging and their events, all carried by the process-wide in-memory network.
#include "self.hpp"
#include <algorithm>

Net& net() {
    static Net n;
    return n;
}

Account* acct(JNIEnv* e, jobject o) {
    Account* a = (Account*)ptr(e, o);
    if (!a || !a->configured) fail("STATUS_ACCOUNT_NOT_CONFIGURED");
    return a;
}

string newKey(Account* a, bool exchange) {
    string p = rnd(32), pub = pubOf(p, exchange);
    (exchange ? a->xk : a->sk)[pub] = p;
    return pub;
}

string privOf(Account* a, const string& pub, bool exchange) {
    auto& k = exchange ? a->xk : a->sk;
    if (!k.count(pub)) fail("STATUS_KEYCHAIN_KEY_NOT_FOUND");
    return k[pub];
}

jobject integrity(JNIEnv* e, jobject fn, const json& request) {
    jobject r = call(e, fn, {wrap(e, "event/Integrity", {{"h", hex(sha3(request.dump()))}})});
    if (!r) fail("STATUS_CREDENTIAL_AUTHENTICITY_REQUIREMENTS_NOT_MET");
    return r;
}

// what a failed call hands a callback whose value may not be null: the all-zero key
static jobject noKey(JNIEnv* e) { return pk(e, string(64, '0')); }

static jobject ref(JNIEnv* e, const json& id) { return wrap(e, "event/Reference", {{"id", id}}); }

J(jlong, account_Account_00024Companion_initialize) return (jlong) new Account(); END

J(jobject, account_Account_configure, jstring path, jbyteArray storageKey, jstring rpc, jstring object,
  jstring message, jobject level, jobject h0, jobject h1, jobject h2, jobject h3, jobject h4, jobject h5,
  jobject h6, jobject h7, jobject h8, jobject h9)
    Account* a = (Account*)ptr(e, o);
    if (!a || a->configured) return status(e, a ? "STATUS_ACCOUNT_ALREADY_CONFIGURED" : "STATUS_ACCOUNT_NOT_CONFIGURED");
    a->cfg = {{"storagePath", str(e, path)}, {"rpc", str(e, rpc)}, {"object", str(e, object)},
              {"message", str(e, message)}, {"logLevel", nm(e, level)}};
    jobject hs[] = {h0, h1, h2, h3, h4, h5, h6, h7, h8, h9};
    for (int i = 0; i < 10; i++) a->h[i] = hs[i] ? e->NewGlobalRef(hs[i]) : nullptr;
    a->configured = true;
    call(e, a->h[CONNECT], {});
    return status(e, "STATUS_OK");
END

J(void, account_Account_destroy)
    Account* a = (Account*)ptr(e, o);
    if (!a) return;
    LOCK;
    for (auto it = net().routes.begin(); it != net().routes.end();)
        it = it->second == a ? net().routes.erase(it) : std::next(it);
    if (a->configured) call(e, a->h[DISCONNECT], {status(e, "STATUS_WEBSOCKET_CLOSED")});
    for (jobject h : a->h) if (h) e->DeleteGlobalRef(h);
    delete a;
END

J(jobject, account_Account_keychainSigningCreate) return pk(e, newKey(acct(e, o), false)); END
J(jobject, account_Account_keychainExchangeCreate) return pk(e, newKey(acct(e, o), true), true); END

J(void, account_Account_register, jobject forAddress, jobject cb)
    TRY
        Account* a = acct(e, o);
        string k = forAddress ? key(e, forAddress) : a->inboxes.empty() ? "" : a->inboxes[0];
        string p = privOf(a, k);
        if (a->h[INTEGRITY]) a->attestation = R(e, integrity(e, a->h[INTEGRITY], {{"register", k}}));
        json token = {{"type", "registration"}, {"for", k}, {"iat", now()}};
        token["sig"] = sign(p, token.dump());
        OK(wrap(e, "token/Token", token));
    FAILS(wrap(e, "token/Token", json::object()))
END

#define ATTESTATION(M) J(jobject, platform_Attestation_00024Companion_##M, jobject app, jbyteArray token) \
    return wrap(e, "platform/Attestation", {{"kind", #M}, {"app", key(e, app)}, {"token", hex(bytes(e, token))}}); END
ATTESTATION(playIntegrity)
ATTESTATION(deviceCheck)
DESTROY(platform_Attestation)
J(jobject, event_Integrity_requestHash) return Bh(e, R(e, o)["h"]); END
DESTROY(event_Integrity)
DESTROY(token_Token)

// inboxes, connections and groups

J(void, account_Account_inboxOpen, jlong expires, jobject cb)
    TRY
        Account* a = acct(e, o);
        LOCK;
        string k = newKey(a, false);
        a->inboxes.push_back(k);
        net().routes[k] = a;
        OK(pk(e, k));
    FAILS(noKey(e))
END

J(void, account_Account_inboxClose, jobject address, jobject cb)
    TRY
        Account* a = acct(e, o);
        LOCK;
        string k = key(e, address);
        if (!net().routes.count(k) || net().routes[k] != a) fail("STATUS_WEBSOCKET_PROTOCOL_INBOX_UNKNOWN");
        net().routes.erase(k);
        net().closed.insert(k);
        a->inboxes.erase(std::find(a->inboxes.begin(), a->inboxes.end(), k));
        OK();
    FAILS()
END

Account* routed(const string& k) {
    auto it = net().routes.find(k);
    if (it == net().routes.end()) fail("STATUS_WEBSOCKET_PROTOCOL_INBOX_UNKNOWN");
    return it->second;
}

J(void, account_Account_connectionNegotiate, jobject as, jobject with, jlong expires, jobject cb)
    TRY
        Account* a = acct(e, o);
        LOCK;
        json kp = {{"f", key(e, as)}, {"t", key(e, with)}, {"expires", expires}};
        privOf(a, kp["f"]);
        Account* peer = routed(kp["t"]);
        call(e, peer->h[KEY_PACKAGE], {wrap(e, "event/KeyPackage", {{"f", kp["f"]}, {"t", kp["t"]}, {"kp", kp}})});
        OK();
    FAILS()
END

J(jobject, account_Account_connectionNegotiateOutOfBand, jobject as, jlong expires)
    privOf(acct(e, o), key(e, as));
    return wrap(e, "crypto/KeyPackage", {{"f", key(e, as)}, {"t", key(e, as)}, {"expires", expires}});
END

J(void, account_Account_connectionEstablish, jobject as, jobject keyPackage, jobject cb)
    TRY
        Account* a = acct(e, o);
        LOCK;
        string b = key(e, as), peer = R(e, keyPackage)["f"], g = newKey(a, false);
        privOf(a, b);
        Account* p = routed(peer);
        net().groups[g] = {peer, b};
        a->groups[g] = b;
        json w = {{"f", b}, {"t", peer}, {"g", g}};
        call(e, p->h[WELCOME], {wrap(e, "event/Welcome", {{"f", b}, {"t", peer}, {"w", w}})});
        OK(pk(e, g));
    FAILS(noKey(e))
END

J(void, account_Account_connectionAccept, jobject as, jobject welcome, jobject cb)
    TRY
        Account* a = acct(e, o);
        LOCK;
        json& w = R(e, welcome);
        string me = key(e, as), g = w["g"];
        privOf(a, me);
        if (!net().groups.count(g)) fail("STATUS_WEBSOCKET_PROTOCOL_RECIPIENT_INVALID");
        a->groups[g] = me;
        if (net().routes.count(w["f"])) {
            Account* est = net().routes[w["f"]];
            call(e, est->h[PROPOSAL], {wrap(e, "event/Proposal", {{"f", me}, {"t", g}})});
            call(e, est->h[COMMIT], {wrap(e, "event/Commit", {{"f", me}, {"t", g}})});
        }
        OK(pk(e, g));
    FAILS(noKey(e))
END

J(jobject, account_Account_groupMemberAs, jobject group)
    Account* a = acct(e, o);
    string g = key(e, group);
    if (!a->groups.count(g)) fail("STATUS_WEBSOCKET_PROTOCOL_RECIPIENT_INVALID");
    return pk(e, a->groups[g]);
END

J(jobject, account_Account_groupWith, jobject address)
    Account* a = acct(e, o);
    LOCK;
    string k = key(e, address);
    for (auto& [g, me] : a->groups)
        for (auto& m : net().groups[g]) if (m == k && m != me) return pk(e, g);
    return (jobject) nullptr;
END

// messaging

static void strip(json& j) { // a BinaryObject crosses without its data
    if (j.is_object() && j.contains("mimeType") && j.contains("hash")) j.erase("data");
    if (j.is_structured()) for (auto& x : j) strip(x);
}

J(jobject, account_Account_messageSend, jobject to, jobject content)
    try {
        Account* a = acct(e, o);
        LOCK;
        string t = key(e, to), from;
        json c = R(e, content), sent = json::parse(c.dump());
        std::vector<string> rcpt;
        if (a->groups.count(t)) {
            from = a->groups[t];
            for (auto& m : net().groups[t]) if (m != from) rcpt.push_back(m);
        } else if (net().routes.count(t) || net().closed.count(t)) {
            if (a->inboxes.empty()) fail("STATUS_MESSAGE_SENDER_MISSING");
            from = a->inboxes[0];
            rcpt.push_back(t);
        } else fail("STATUS_WEBSOCKET_PROTOCOL_INBOX_UNKNOWN");
        strip(sent);
        bool delivered = true;
        for (auto& r : rcpt) {
            if (!net().routes.count(r)) {
                delivered = false;
                call(e, a->h[ERROR], {ref(e, c["id"]), status(e, "STATUS_WEBSOCKET_PROTOCOL_INBOX_CLOSED")});
                continue;
            }
            Account* p = net().routes[r];
            call(e, p->h[MESSAGE], {wrap(e, "event/Message", {{"id", c["id"]}, {"f", from}, {"t", t}, {"c", sent},
                                                              {"sequence", ++p->sequence}, {"timestamp", now()}})});
        }
        if (delivered) call(e, a->h[ACK], {ref(e, c["id"])});
        return status(e, "STATUS_OK");
    } catch (Err& x) { return status(e, x.st); }
END

// events

#define ADDRESSES(N) \
    J(jobject, N##_toAddress) return pk(e, R(e, o)["t"]); END \
    J(jobject, N##_fromAddress) return pk(e, R(e, o)["f"]); END \
    DESTROY(N)
ADDRESSES(event_KeyPackage)
ADDRESSES(event_Welcome)
ADDRESSES(event_Proposal)
ADDRESSES(event_Commit)
ADDRESSES(event_Message)
ADDRESSES(event_Notification)
ADDRESSES(crypto_KeyPackage)
ADDRESSES(crypto_Welcome)
J(jobject, event_KeyPackage_keyPackage) return wrap(e, "crypto/KeyPackage", R(e, o)["kp"]); END
J(jobject, event_Welcome_welcome) return wrap(e, "crypto/Welcome", R(e, o)["w"]); END
J(jobject, event_Message_id) return Bh(e, R(e, o)["id"]); END
J(jobject, event_Message_content) return wrap(e, "message/Content", R(e, o)["c"]); END
J(jlong, event_Message_sequence) return R(e, o)["sequence"].get<jlong>(); END
J(jlong, event_Message_timestamp) return R(e, o)["timestamp"].get<jlong>(); END
J(jobject, event_Reference_id) return Bh(e, R(e, o)["id"]); END
DESTROY(event_Reference)
