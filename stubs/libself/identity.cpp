// Part of the stand-in for libself: identity operations, their signatures and checks, and the
// documents that the network keeps as lists of operations and replays into key states.
#include "self.hpp"
#include <algorithm>
#include <climits>

#define BUILD(M, ...) J(jobject, identity_OperationBuilder_##M, ##__VA_ARGS__) json& b = R(e, o);
#define DONE return o; END

static json embedded(const string& k, bool exchange) { return {{"type", "EMBEDDED"}, {"key", k}, {"exchange", exchange}}; }
static string text(const json& op) { return unsignedText(op, "sigs"); }

J(jlong, identity_OperationBuilder_00024Companion_initialize) return (jlong) new json(json::object()); END
DESTROY(identity_OperationBuilder)
BUILD(identifier, jobject k) b["identifier"] = key(e, k); DONE
BUILD(sequence, jlong v) b["sequence"] = v; DONE
BUILD(timestamp, jlong v) b["timestamp"] = v; DONE
BUILD(previousHash, jbyteArray v) b["previousHash"] = hex(bytes(e, v)); DONE
// an action on one embedded key: KEY_ACTION(method, action, exchange key?, value type, field, value)
#define KEY_ACTION(M, A, X, T, F, V) BUILD(M, jobject k, T v) \
    b["actions"].push_back({{"action", A}, {"description", embedded(key(e, k), X)}, {F, V}}); DONE
KEY_ACTION(grantEmbeddedSigning, "GRANT", false, jobject, "roles", items(e, v, "identity/Role"))
KEY_ACTION(grantEmbeddedExchange, "GRANT", true, jobject, "roles", items(e, v, "identity/Role"))
KEY_ACTION(modifySigning, "MODIFY", false, jobject, "roles", items(e, v, "identity/Role"))
KEY_ACTION(modifyExchange, "MODIFY", true, jobject, "roles", items(e, v, "identity/Role"))
KEY_ACTION(revokeSigning, "REVOKE", false, jlong, "from", v)
KEY_ACTION(revokeExchange, "REVOKE", true, jlong, "from", v)
BUILD(grantReferenced, jobject m, jobject c, jobject k, jobject r)
    json d = {{"type", "REFERENCE"}, {"method", nm(e, m)}, {"controller", key(e, c)}, {"key", key(e, k)}, {"exchange", false}};
    b["actions"].push_back({{"action", "GRANT"}, {"description", d}, {"roles", items(e, r, "identity/Role")}});
DONE
BUILD(recover, jlong from) b["actions"].push_back({{"action", "RECOVER"}, {"from", from}}); DONE
BUILD(deactivate, jlong from) b["actions"].push_back({{"action", "DEACTIVATE"}, {"from", from}}); DONE
BUILD(signWith, jobject k) b["signers"].push_back(key(e, k)); DONE
J(jobject, identity_OperationBuilder_finish) return wrap(e, "identity/Operation", R(e, o)); END

// operations

J(jlong, identity_Operation_sequence) return R(e, o).value("sequence", 0L); END
J(jobject, identity_Operation_hash) return B(e, sha3(text(R(e, o)))); END
J(jboolean, identity_Operation_signedBy, jobject k)
    json& op = R(e, o);
    json sigs = op.value("sigs", json::object());
    return sigs.contains(key(e, k)) && verify(key(e, k), text(op), sigs[key(e, k)]);
END
J(jobject, identity_Operation_actions) return wraps(e, "identity/ActionSummary", R(e, o).value("actions", json::array())); END
J(jobject, identity_Operation_encodeBytes) return B(e, R(e, o).dump()); END
J(jobject, identity_Operation_00024Companion_decodeBytes, jobject doc, jbyteArray b)
    json op = parse(bytes(e, b), "STATUS_HASHGRAPH_OPERATION_INVALID");
    if (op.value("identifier", "") != key(e, doc)) fail("STATUS_HASHGRAPH_OPERATION_INVALID");
    return wrap(e, "identity/Operation", op);
END
DESTROY(identity_Operation)

static jobject description(JNIEnv* e, const json& d) {
    return wrap(e, d["type"] == "EMBEDDED" ? "identity/Embedded" : "identity/Reference", d);
}

J(jobject, identity_ActionSummary_action) return en(e, "identity/Action", R(e, o)["action"]); END
J(jobject, identity_ActionSummary_description)
    return R(e, o).contains("description") ? description(e, R(e, o)["description"]) : nullptr;
END
J(jobject, identity_ActionSummary_roles)
    return R(e, o).contains("roles") ? itemSet(e, "identity/RoleSet", "identity/Role", R(e, o)["roles"]) : nullptr;
END
J(jobject, identity_ActionSummary_from) return R(e, o).contains("from") ? boxLong(e, R(e, o)["from"]) : nullptr; END
DESTROY(identity_ActionSummary)
J(jobject, identity_Embedded_address) return pk(e, R(e, o)["key"], R(e, o)["exchange"]); END
J(jobject, identity_Embedded_controller) return (jobject) nullptr; END
DESTROY(identity_Embedded)
J(jobject, identity_Reference_method) return en(e, "identity/Method", R(e, o)["method"]); END
J(jobject, identity_Reference_address) return pk(e, R(e, o)["key"]); END
J(jobject, identity_Reference_controller) return pk(e, R(e, o)["controller"]); END
DESTROY(identity_Reference)

// documents: the state replayed from their operations

struct KeyState { json d; std::vector<std::pair<long, json>> roles; long granted, revoked = LONG_MAX; }; // roles: each set from the time its operation gave it
struct State { std::map<string, KeyState> keys; long deactivated = LONG_MAX; };

static State replay(const json& ops) {
    State s;
    for (auto& op : ops) {
        std::vector<string> earlier;
        for (auto& k : s.keys) earlier.push_back(k.first);
        for (auto& a : op.value("actions", json::array())) {
            string act = a["action"], k = a.contains("description") ? a["description"]["key"] : "";
            long t = op.value("timestamp", 0L);
            if (act == "GRANT") s.keys[k] = {a["description"], {{t, a["roles"]}}, t};
            else if (act == "MODIFY" && s.keys.count(k)) s.keys[k].roles.push_back({t, a["roles"]});
            else if (act == "REVOKE" && s.keys.count(k)) s.keys[k].revoked = a["from"];
            else if (act == "RECOVER")
                for (auto& x : earlier) s.keys[x].revoked = std::min(s.keys[x].revoked, a["from"].get<long>());
            else if (act == "DEACTIVATE") s.deactivated = a["from"];
        }
    }
    return s;
}

static bool validAt(State& s, const string& k, long at) {
    return s.keys.count(k) && s.keys[k].granted <= at && at < s.keys[k].revoked && at < s.deactivated;
}

static bool hasRolesAt(State& s, const string& k, const json& roles, long at) {
    if (!validAt(s, k, at)) return false;
    json held; // the roles in force at `at`
    for (auto& [from, r] : s.keys[k].roles) if (from <= at) held = r;
    for (auto& r : roles) if (std::find(held.begin(), held.end(), r) == held.end()) return false;
    return true;
}

static jobject signingKeys(JNIEnv* e, jobject o, const json& roles, long at) {
    State s = replay(R(e, o)["ops"]);
    std::vector<jobject> r;
    for (auto& [k, st] : s.keys) if (!st.d["exchange"] && hasRolesAt(s, k, roles, at)) r.push_back(pk(e, k));
    return arr(e, "keypair/signing/PublicKey", r);
}

#define DOC(R_, M, ...) J(R_, identity_Document_##M, ##__VA_ARGS__) State s = replay(R(e, o)["ops"]);
J(jlong, identity_Document_00024Companion_initialize) return (jlong) new json({{"ops", json::array()}}); END
DOC(jboolean, validAtExchange, jobject k, jlong at) return validAt(s, key(e, k), at); END
DOC(jboolean, validAtSigning, jobject k, jlong at) return validAt(s, key(e, k), at); END
DOC(jboolean, hasRolesAtExchange, jobject k, jobject r, jlong at) return hasRolesAt(s, key(e, k), items(e, r, "identity/Role"), at); END
DOC(jboolean, hasRolesAtSigning, jobject k, jobject r, jlong at) return hasRolesAt(s, key(e, k), items(e, r, "identity/Role"), at); END
J(jobject, identity_Document_signingKeys) return signingKeys(e, o, json::array(), now()); END
J(jobject, identity_Document_signingKeysWithRoles, jobject r) return signingKeys(e, o, items(e, r, "identity/Role"), now()); END
J(jobject, identity_Document_signingKeysWithRolesAt, jobject r, jlong at) return signingKeys(e, o, items(e, r, "identity/Role"), at); END
DOC(jobject, descriptionsAt, jlong at)
    std::vector<jobject> r;
    for (auto& [k, st] : s.keys) if (validAt(s, k, at)) r.push_back(description(e, st.d));
    return (jobject)arr(e, "identity/Description", r);
END
J(jobject, identity_Document_create)
    json& d = R(e, o);
    json b = {{"sequence", d["ops"].size()}, {"timestamp", now()}};
    if (d.contains("id")) {
        b["identifier"] = d["id"];
        b["previousHash"] = hex(sha3(text(d["ops"].back())));
    }
    return wrap(e, "identity/OperationBuilder", b);
END
DESTROY(identity_Document)

// the account's identity calls

static int signOp(Account* a, json& op) {
    string t = text(op);
    int n = 0;
    for (auto& k : op.value("signers", json::array()))
        if (a->sk.count(k)) op["sigs"][k.get<string>()] = sign(a->sk[k], t), n++;
    return n;
}

static void check(const json& ops, const json& op) {
    if (op.value("identifier", "").empty()) fail("STATUS_HASHGRAPH_OPERATION_INVALID");
    State s = replay(ops);
    if (op.value("sequence", -1L) != (long)ops.size()) fail("STATUS_HASHGRAPH_OPERATION_SEQUENCE_OUT_OF_ORDER");
    if (!ops.empty() && op.value("previousHash", "") != hex(sha3(text(ops.back()))))
        fail("STATUS_HASHGRAPH_INVALID_PREVIOUS_HASH");
    if (s.deactivated != LONG_MAX) fail("STATUS_HASHGRAPH_DEACTIVATED");
    json sigs = op.value("sigs", json::object());
    std::vector<string> signers;
    for (auto& [k, sig] : sigs.items()) if (verify(k, text(op), sig)) signers.push_back(k);
    if (signers.empty()) fail("STATUS_HASHGRAPH_OPERATION_UNSIGNED");
    std::set<string> granted;
    for (auto& a : op.value("actions", json::array())) {
        string k = a.contains("description") ? a["description"]["key"] : "";
        if (a["action"] == "GRANT" && (s.keys.count(k) || !granted.insert(k).second)) fail("STATUS_HASHGRAPH_DUPLICATE_KEY");
        if (a["action"] == "REVOKE" && !s.keys.count(k)) fail("STATUS_HASHGRAPH_INVALID_REVOKE");
    }
    for (auto& k : signers)
        if (ops.empty() ? granted.count(k) > 0 : s.keys.count(k) && s.keys[k].revoked == LONG_MAX) return;
    fail("STATUS_HASHGRAPH_SIGNER_UNKNOWN");
}

J(void, account_Account_identitySign, jobject op) if (!signOp(acct(e, o), R(e, op))) fail("STATUS_KEYCHAIN_KEY_NOT_FOUND"); END

J(void, account_Account_identityExecute, jobject op, jobject cb)
    TRY
        Account* a = acct(e, o);
        LOCK;
        json& j = R(e, op);
        signOp(a, j);
        string id = j.value("identifier", "");
        json ops = net().docs.count(id) ? net().docs[id] : json::array();
        check(ops, j);
        if (ops.empty()) a->idents.push_back(id);
        ops.push_back(j);
        net().docs[id] = ops;
        OK();
    FAILS()
END

J(jobject, account_Account_identityList)
    return (jobject)arr(e, "keypair/signing/PublicKey", acct(e, o)->idents, [&](const json& k) { return pk(e, k); });
END

J(void, account_Account_identityResolve, jobject address, jobject cb)
    TRY
        acct(e, o);
        LOCK;
        string k = key(e, address);
        if (!net().docs.count(k)) fail("STATUS_RPC_NOT_FOUND");
        OK(wrap(e, "identity/Document", {{"id", k}, {"ops", net().docs[k]}}));
    FAILS(nullptr)
END

static jobject associated(JNIEnv* e, jobject o, jobject address, const json* roles) {
    Account* a = acct(e, o);
    LOCK;
    string d = key(e, address);
    State s = replay(net().docs.count(d) ? net().docs[d] : json::array());
    std::vector<jobject> r;
    for (auto& [k, p] : a->sk)
        if (roles ? hasRolesAt(s, k, *roles, now()) : s.keys.count(k) > 0) r.push_back(pk(e, k));
    return arr(e, "keypair/signing/PublicKey", r);
}

J(jobject, account_Account_keychainSigningAssociatedWith, jobject address, jobject r)
    json roles = items(e, r, "identity/Role");
    return associated(e, o, address, &roles);
END
J(jobject, account_Account_keychainSigningAssociatedTo, jobject address) return associated(e, o, address, nullptr); END
