// Stand-in for DalriVia's native layer `native-lib`, which cannot be had: the soft-token store, the
// PIN check, vault storage and transfers, and the hardware-token PIN check through Cgk_os_dependent.
// It does that work for real on this machine, in plain files. It is not the maker's code and
// implements none of its cryptography or server protocol.
//
// The soft tokens and the chosen one are kept in <home>/soft-tokens.txt (home: setHomeFolder),
// rewritten on each change, one tab-separated line each:
//   current <TAB> id-of-the-chosen-token
//   token <TAB> id <TAB> session count <TAB> hash of id and PIN (hex) <TAB> description (email)
// The vault server is the folder <home>/gkv-server: gkv://vault.example/<vault>/<path> is
// <home>/gkv-server/<vault>/<path>, each vault a folder there. Local paths start with '/'.
// Error codes are GkvFileSystem's constants.

#include <jni.h>
#include <sys/stat.h>

#include <algorithm>
#include <cstdint>
#include <cstdio>
#include <cstdlib>
#include <filesystem>
#include <fstream>
#include <functional>
#include <mutex>
#include <sstream>
#include <string>
#include <system_error>
#include <vector>

namespace fs = std::filesystem;

namespace {

constexpr jlong Success = 0x00, FileNotFound = 0x02, PathNotFound = 0x03, AccessDenied = 0x05,
                GenFailure = 0x1F, InvalidParameter = 0x57, BackendDiskFull = 0x70,
                DirNotEmpty = 0x91, AlreadyExists = 0xB7, NotConnected = 0x8CA;
constexpr jlong CancelledByUser = (jlong)(int32_t)0x8010006E;  // a Java int literal widened to long

const char* const HardwareId = "FF-FF-FF-FF-FF";
const char* const HardwareDesc = "Hardware Token";
const char* const ServerUrl = "gkv://vault.example";
const char* const TokenClass = "com/dalrivia/goldkeygui/GkvFileSystem$kvSoftToken";
const char* const ItemClass = "com/dalrivia/goldkeygui/gkvItem";
const char* const CardClass = "com/dalrivia/goldkeygui/Cgk_os_dependent";
constexpr jint ItemVault = 2, ItemFolder = 9, ItemFile = 10;  // gkvItem types

struct SoftToken { std::string id, desc, pinHash; jlong sessionCnt; };

// The state of the layer. Java calls in from the UI thread and from its task thread.
std::mutex mtx;
std::string home;               // folder of the token store
std::vector<SoftToken> tokens;  // in stored order
std::string chosen;             // id of the chosen soft token (none: the first one)
bool hardware = false;          // the hardware token is current
bool signedIn = false;

// ---- token store (called with mtx held) ----

std::string pinHash(const std::string& id, const std::string& pin) {
    char buf[24];
    std::snprintf(buf, sizeof buf, "%016zx", std::hash<std::string>()(id + '\n' + pin));
    return buf;
}

std::string clean(std::string s) {  // no tabs or line breaks in a stored field
    std::replace_if(s.begin(), s.end(), [](char c) { return c == '\t' || c == '\n' || c == '\r'; }, ' ');
    return s;
}

fs::path storeFile() { return fs::path(home) / "soft-tokens.txt"; }

void load() {
    tokens.clear();
    chosen.clear();
    if (home.empty()) return;
    std::ifstream in(storeFile());
    std::string line;
    while (std::getline(in, line)) {
        std::vector<std::string> f;
        std::stringstream fields(line);
        for (std::string s; std::getline(fields, s, '\t');) f.push_back(s);
        if (f.size() >= 1 && f[0] == "current")
            chosen = f.size() > 1 ? f[1] : "";
        else if (f.size() >= 4 && f[0] == "token")
            tokens.push_back({f[1], f.size() > 4 ? f[4] : "", f[3], std::strtoll(f[2].c_str(), nullptr, 10)});
    }
}

bool save() {
    if (home.empty()) return false;
    std::error_code ec;
    fs::create_directories(home, ec);
    fs::path tmp = storeFile();
    tmp += ".tmp";
    std::ofstream out(tmp, std::ios::trunc);
    out << "current\t" << chosen << '\n';
    for (const SoftToken& t : tokens)
        out << "token\t" << t.id << '\t' << t.sessionCnt << '\t' << t.pinHash << '\t' << t.desc << '\n';
    out.close();
    if (!out) return false;
    fs::rename(tmp, storeFile(), ec);
    return !ec;
}

jlong commit() {  // keeps a change in the file, or undoes it
    if (save()) return Success;
    load();
    return GenFailure;
}

SoftToken* findToken(const std::string& id) {
    for (SoftToken& t : tokens)
        if (t.id == id) return &t;
    return nullptr;
}

const SoftToken* currentToken() {  // the chosen soft token, else the first, else none
    const SoftToken* t = findToken(chosen);
    return t ? t : tokens.empty() ? nullptr : &tokens.front();
}

std::string currentId() {
    const SoftToken* t = currentToken();
    return hardware ? HardwareId : t ? t->id : "";
}

bool isHardware() {  // takes mtx itself
    std::lock_guard<std::mutex> g(mtx);
    return hardware;
}

// ---- JNI helpers ----

std::string str(JNIEnv* env, jstring s) {
    if (!s) return "";
    const char* c = env->GetStringUTFChars(s, nullptr);
    std::string r = c ? c : "";
    if (c) env->ReleaseStringUTFChars(s, c);
    return r;
}

bool failed(JNIEnv* env) {  // a Java exception was thrown: print and clear it
    if (!env->ExceptionCheck()) return false;
    env->ExceptionDescribe();
    env->ExceptionClear();
    return true;
}

void setString(JNIEnv* env, jobject obj, jclass cls, const char* field, const std::string& value) {
    jstring s = env->NewStringUTF(value.c_str());
    env->SetObjectField(obj, env->GetFieldID(cls, field, "Ljava/lang/String;"), s);
    env->DeleteLocalRef(s);
}

jobject newToken(JNIEnv* env, jclass cls, const SoftToken& t) {
    jobject obj = env->NewObject(cls, env->GetMethodID(cls, "<init>", "()V"));
    if (obj) {
        setString(env, obj, cls, "id", t.id);
        setString(env, obj, cls, "desc", t.desc);
        env->SetIntField(obj, env->GetFieldID(cls, "sessionCnt", "I"), (jint)t.sessionCnt);
    }
    return obj;
}

std::string reason(jlong code, const std::string& what) {
    switch (code) {
    case AccessDenied:
        if (what.find("sign in") != std::string::npos || what.find("PIN") != std::string::npos)
            return "the PIN is incorrect";
        return "access is denied";
    case AlreadyExists: return "an item with that name already exists";
    case FileNotFound: return "the item could not be found";
    case PathNotFound: return "the folder could not be found";
    case NotConnected: return "you are not connected";
    case InvalidParameter: return "the parameter is incorrect";
    case GenFailure: return "the device is not functioning";
    case DirNotEmpty: return "the folder is not empty";
    case BackendDiskFull: return "there is not enough space on the disk";
    }
    char buf[24];
    std::snprintf(buf, sizeof buf, "error 0x%X", (unsigned)(uint32_t)code);
    return buf;
}

// Tells the user through GkvFileSystem.MessageBox(String) what failed and why; returns the code.
jlong report(JNIEnv* env, jobject gkv, const std::string& what, jlong code) {
    if (code == Success || code == CancelledByUser) return code;
    jstring msg = env->NewStringUTF(("Could not " + what + ": " + reason(code, what) + ".").c_str());
    jclass cls = env->GetObjectClass(gkv);
    jmethodID box = env->GetMethodID(cls, "MessageBox", "(Ljava/lang/String;)V");
    if (box) env->CallVoidMethod(gkv, box, msg);
    failed(env);
    env->DeleteLocalRef(cls);
    env->DeleteLocalRef(msg);
    return code;
}

// ---- paths ----

fs::path tidy(fs::path p) {  // normal form, no trailing slash
    p = p.lexically_normal();
    if (!p.has_filename() && p.has_relative_path()) p = p.parent_path();
    return p;
}

fs::path serverRoot() {
    std::lock_guard<std::mutex> g(mtx);
    return home.empty() ? fs::path() : tidy(fs::path(home) / "gkv-server");
}

// A gkv:// path in the server folder, or a local path; empty for anything else.
fs::path resolve(const std::string& p) {
    const std::string url = ServerUrl;
    if (p.compare(0, url.size(), url) == 0 && (p.size() == url.size() || p[url.size()] == '/')) {
        fs::path root = serverRoot();
        fs::path rel = fs::path(p.substr(url.size())).relative_path().lexically_normal();
        if (root.empty() || (!rel.empty() && *rel.begin() == "..")) return {};
        return tidy(root / rel);
    }
    return (!p.empty() && p[0] == '/') ? tidy(p) : fs::path();
}

bool within(const fs::path& p, const fs::path& dir) {  // p is dir or inside it
    return std::mismatch(dir.begin(), dir.end(), p.begin(), p.end()).first == dir.end();
}

jlong code(const std::error_code& ec) {
    if (!ec) return Success;
    if (ec == std::errc::permission_denied || ec == std::errc::operation_not_permitted) return AccessDenied;
    if (ec == std::errc::no_such_file_or_directory) return PathNotFound;
    if (ec == std::errc::file_exists) return AlreadyExists;
    if (ec == std::errc::directory_not_empty) return DirNotEmpty;
    if (ec == std::errc::no_space_on_device) return BackendDiskFull;
    return GenFailure;
}

jlong removeItem(const std::string& p, bool recursive) {
    fs::path path = resolve(p);
    std::error_code ec;
    if (path.empty()) return InvalidParameter;
    if (path == serverRoot()) return AccessDenied;
    if (!fs::exists(path, ec)) return FileNotFound;
    if (recursive) fs::remove_all(path, ec);
    else fs::remove(path, ec);
    return code(ec);
}

jlong makeFolder(const fs::path& path) {
    std::error_code ec;
    if (path.empty()) return InvalidParameter;
    if (fs::exists(path, ec)) return AlreadyExists;
    if (!fs::is_directory(path.parent_path(), ec)) return PathNotFound;
    fs::create_directory(path, ec);
    return code(ec);
}

jlong copyItem(const fs::path& from, const fs::path& to) {
    std::error_code ec;
    if (from.empty() || to.empty() || within(to, from)) return InvalidParameter;
    if (!fs::exists(from, ec)) return FileNotFound;
    fs::create_directories(to.parent_path(), ec);
    fs::copy(from, to, fs::copy_options::recursive | fs::copy_options::overwrite_existing, ec);
    return code(ec);
}

// ---- hardware token: ISO 7816 VERIFY through Cgk_os_dependent ----

jlong hardwareVerify(JNIEnv* env, const std::string& pin) {
    if (pin.empty() || pin.size() > 255) return InvalidParameter;
    jclass cls = env->FindClass(CardClass);
    if (!cls) return GenFailure;  // the Java error is thrown on return
    jmethodID init = env->GetMethodID(cls, "<init>", "()V");
    jmethodID findReader = env->GetMethodID(cls, "find_reader", "(IZ)J");
    jmethodID start = env->GetMethodID(cls, "start_transaction", "()J");
    jmethodID send = env->GetMethodID(cls, "ccid_send", "([B)[B");
    jmethodID end = env->GetMethodID(cls, "end_transaction", "()J");
    jmethodID release = env->GetMethodID(cls, "free_scard", "()V");
    jobject card = nullptr;
    if (init && findReader && start && send && end && release) card = env->NewObject(cls, init);
    if (!card) return GenFailure;
    jlong err = GenFailure;
    jlong found = env->CallLongMethod(card, findReader, (jint)0, JNI_TRUE);
    bool threw = failed(env);
    if (!threw && found != 0) {
        err = FileNotFound;  // no token present
    } else if (!threw) {
        jlong started = env->CallLongMethod(card, start);
        if (!failed(env) && started == 0) {
            std::vector<jbyte> apdu = {0x00, 0x20, 0x00, (jbyte)0x80, (jbyte)pin.size()};
            apdu.insert(apdu.end(), pin.begin(), pin.end());
            jbyteArray tx = env->NewByteArray((jsize)apdu.size());
            env->SetByteArrayRegion(tx, 0, (jsize)apdu.size(), apdu.data());
            jbyteArray rx = (jbyteArray)env->CallObjectMethod(card, send, tx);
            std::vector<jbyte> rsp;
            if (!failed(env) && rx) {
                rsp.resize(env->GetArrayLength(rx));
                env->GetByteArrayRegion(rx, 0, (jsize)rsp.size(), rsp.data());
            }
            env->CallLongMethod(card, end);
            failed(env);
            size_t n = rsp.size();
            uint8_t sw1 = n >= 2 ? (uint8_t)rsp[n - 2] : 0, sw2 = n >= 2 ? (uint8_t)rsp[n - 1] : 0;
            if (sw1 == 0x90 && sw2 == 0x00) err = Success;
            else if (sw1 == 0x63 && (sw2 & 0xF0) == 0xC0) err = AccessDenied;
            env->DeleteLocalRef(tx);
            if (rx) env->DeleteLocalRef(rx);
        }
    }
    env->CallVoidMethod(card, release);
    failed(env);
    env->DeleteLocalRef(card);
    env->DeleteLocalRef(cls);
    return err;
}

}  // namespace

// JNI name of a native method of com.dalrivia.goldkeygui.GkvFileSystem
#define GKV(name) Java_com_dalrivia_goldkeygui_GkvFileSystem_##name

extern "C" {

// ---- GkvFileSystem: errors and sessions ----

JNIEXPORT jlong JNICALL GKV(ReportErr)(JNIEnv* env, jobject thiz, jstring what, jlong err) {
    return report(env, thiz, str(env, what), err);
}

JNIEXPORT jlong JNICALL GKV(alreadyConnected)(JNIEnv*, jobject, jstring) {
    std::lock_guard<std::mutex> g(mtx);
    return signedIn ? Success : NotConnected;
}

JNIEXPORT jlong JNICALL GKV(NetDisconnect)(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> g(mtx);
    signedIn = false;
    return Success;
}

JNIEXPORT void JNICALL GKV(init)(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> g(mtx);
    signedIn = false;
    hardware = false;
}

JNIEXPORT jlong JNICALL GKV(useToken)(JNIEnv* env, jobject, jstring jpin, jstring) {
    std::string pin = str(env, jpin);
    jlong err;
    if (isHardware()) {
        err = hardwareVerify(env, pin);  // no lock held while Java runs
    } else {
        std::lock_guard<std::mutex> g(mtx);
        const SoftToken* t = currentToken();
        err = !t ? FileNotFound : t->pinHash == pinHash(t->id, pin) ? Success : AccessDenied;
    }
    if (err == Success) {
        std::lock_guard<std::mutex> g(mtx);
        signedIn = true;
    }
    return err;
}

// ---- GkvFileSystem: soft tokens ----

JNIEXPORT void JNICALL GKV(setHomeFolder)(JNIEnv* env, jobject, jstring path) {
    std::lock_guard<std::mutex> g(mtx);
    home = str(env, path);
    load();
}

JNIEXPORT jstring JNICALL GKV(currentHost)(JNIEnv* env, jobject) {
    return env->NewStringUTF("default-host.example");
}

JNIEXPORT jboolean JNICALL GKV(currentIsHardware)(JNIEnv*, jobject) {
    return isHardware() ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobjectArray JNICALL GKV(SoftTokenList)(JNIEnv* env, jobject) {
    std::vector<SoftToken> list;
    {
        std::lock_guard<std::mutex> g(mtx);
        list = tokens;
        if (hardware) list.push_back({HardwareId, HardwareDesc, "", 0});
    }
    jclass cls = env->FindClass(TokenClass);
    if (!cls) return nullptr;
    jobjectArray arr = env->NewObjectArray((jsize)list.size(), cls, nullptr);
    for (size_t i = 0; arr && i < list.size(); ++i) {
        jobject t = newToken(env, cls, list[i]);
        env->SetObjectArrayElement(arr, (jsize)i, t);
        env->DeleteLocalRef(t);
    }
    env->DeleteLocalRef(cls);
    return arr;
}

JNIEXPORT jobject JNICALL GKV(currentSoftToken)(JNIEnv* env, jobject) {
    SoftToken cur;
    {
        std::lock_guard<std::mutex> g(mtx);
        const SoftToken* t = currentToken();
        if (hardware) cur = {HardwareId, HardwareDesc, "", 0};
        else if (t) cur = *t;
        else return nullptr;
    }
    jclass cls = env->FindClass(TokenClass);
    if (!cls) return nullptr;
    jobject obj = newToken(env, cls, cur);
    env->DeleteLocalRef(cls);
    return obj;
}

JNIEXPORT void JNICALL GKV(setCurrentToHardware)(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> g(mtx);
    if (!hardware) signedIn = false;
    hardware = true;
}

JNIEXPORT void JNICALL GKV(setCurrentSoftToken)(JNIEnv* env, jobject, jstring jid) {
    std::string id = str(env, jid);
    std::lock_guard<std::mutex> g(mtx);
    std::string before = currentId();
    if (id == HardwareId) {
        hardware = true;
    } else if (findToken(id)) {
        hardware = false;
        chosen = id;
        save();
    }
    if (currentId() != before)
        signedIn = false;  // a session belongs to the token that opened it
}

JNIEXPORT jint JNICALL GKV(SoftTokenGetPinHint)(JNIEnv* env, jobject, jstring pin) {
    int sum = 0;
    for (unsigned char c : str(env, pin)) sum += c;
    return sum % 100;
}

JNIEXPORT jlong JNICALL GKV(SoftTokenCreate)(JNIEnv* env, jobject, jstring jid, jlong cnt,
        jstring desc, jstring jpin, jboolean) {
    std::string id = clean(str(env, jid)), pin = str(env, jpin);
    if (id.empty() || id == HardwareId || pin.empty()) return InvalidParameter;
    std::lock_guard<std::mutex> g(mtx);
    SoftToken t = {id, clean(str(env, desc)), pinHash(id, pin), cnt};
    if (SoftToken* old = findToken(id)) *old = t;
    else tokens.push_back(t);
    return commit();
}

JNIEXPORT jlong JNICALL GKV(SoftTokenChange)(JNIEnv* env, jobject, jstring jid, jstring oldPin,
        jstring newPin) {
    std::string id = str(env, jid), pin = str(env, newPin);
    std::lock_guard<std::mutex> g(mtx);
    SoftToken* t = findToken(id);
    if (!t) return FileNotFound;
    if (pin.empty()) return InvalidParameter;
    if (t->pinHash != pinHash(id, str(env, oldPin))) return AccessDenied;
    t->pinHash = pinHash(id, pin);
    return commit();
}

JNIEXPORT jlong JNICALL GKV(SoftTokenDelete)(JNIEnv* env, jobject, jstring jid) {
    std::string id = str(env, jid);
    std::lock_guard<std::mutex> g(mtx);
    auto it = std::find_if(tokens.begin(), tokens.end(), [&](const SoftToken& t) { return t.id == id; });
    if (it == tokens.end()) return FileNotFound;
    std::string before = currentId();
    tokens.erase(it);
    if (chosen == id) chosen = tokens.empty() ? "" : tokens.front().id;
    if (currentId() != before) signedIn = false;
    return commit();
}

// ---- GkvFileSystem: files and vaults ----

JNIEXPORT jlong JNICALL GKV(remove)(JNIEnv* env, jobject, jstring path, jboolean recursive) {
    return removeItem(str(env, path), recursive);
}

JNIEXPORT jlong JNICALL GKV(itemRemove)(JNIEnv* env, jobject, jstring path, jboolean recursive) {
    return removeItem(str(env, path), recursive);
}

JNIEXPORT void JNICALL GKV(renameItem)(JNIEnv* env, jobject thiz, jstring oldPath, jstring newPath) {
    fs::path from = resolve(str(env, oldPath)), to = resolve(str(env, newPath));
    std::error_code ec;
    jlong err;
    if (from.empty() || to.empty() || from == serverRoot()) err = InvalidParameter;
    else if (!fs::exists(from, ec)) err = FileNotFound;
    else if (fs::exists(to, ec)) err = AlreadyExists;
    else {
        fs::rename(from, to, ec);
        err = code(ec);
    }
    report(env, thiz, "rename", err);
}

JNIEXPORT void JNICALL GKV(createFolder)(JNIEnv* env, jobject thiz, jstring path) {
    report(env, thiz, "create folder", makeFolder(resolve(str(env, path))));
}

JNIEXPORT void JNICALL GKV(createVault)(JNIEnv* env, jobject thiz, jstring path) {
    fs::path vault = resolve(str(env, path)), root = serverRoot();
    std::error_code ec;
    jlong err = InvalidParameter;
    if (!vault.empty() && vault.parent_path() == root) {  // a folder at the root
        fs::create_directories(root, ec);
        err = makeFolder(vault);
    }
    report(env, thiz, "create vault", err);
}

JNIEXPORT jlong JNICALL GKV(stat)(JNIEnv* env, jobject, jstring path) {
    std::error_code ec;
    return fs::exists(resolve(str(env, path)), ec) ? Success : FileNotFound;
}

JNIEXPORT jlong JNICALL GKV(copy)(JNIEnv* env, jobject, jstring fm, jstring to, jboolean) {
    return copyItem(resolve(str(env, fm)), resolve(str(env, to)));
}

JNIEXPORT jlong JNICALL GKV(transfer)(JNIEnv* env, jobject, jobjectArray names, jstring fm,
        jstring to, jboolean, jboolean isMove) {
    fs::path from = resolve(str(env, fm)), dest = resolve(str(env, to));
    std::error_code ec;
    if (from.empty() || dest.empty() || !names) return InvalidParameter;
    if (!fs::is_directory(dest, ec)) return PathNotFound;
    std::vector<std::string> list;
    for (jsize i = 0; i < env->GetArrayLength(names); ++i) {
        jstring name = (jstring)env->GetObjectArrayElement(names, i);
        list.push_back(str(env, name));
        env->DeleteLocalRef(name);
    }
    for (const std::string& name : list) {  // check all before changing anything
        if (name.empty() || name == "." || name == ".." || name.find('/') != std::string::npos)
            return InvalidParameter;
        if (!fs::exists(from / name, ec)) return PathNotFound;
        if (fs::exists(dest / name, ec)) return AlreadyExists;
        if (within(dest, from / name)) return InvalidParameter;
    }
    for (const std::string& name : list) {
        jlong err = copyItem(from / name, dest / name);
        if (err == Success && isMove) {
            fs::remove_all(from / name, ec);
            err = code(ec);
        }
        if (err != Success) return err;
    }
    return Success;
}

// ---- gkvItemAdapter.itemList ----

JNIEXPORT jobjectArray JNICALL
Java_com_dalrivia_goldkeygui_gkvItemAdapter_itemList(JNIEnv* env, jclass, jstring jpath) {
    fs::path dir = resolve(str(env, jpath));
    bool atRoot = !dir.empty() && dir == serverRoot();  // the vault list, even before the first vault
    std::error_code ec;
    if (!atRoot && !fs::is_directory(dir, ec)) return nullptr;
    struct Entry { std::string name; jint type; jlong size, modTime; };
    std::vector<Entry> entries;
    for (fs::directory_iterator it(dir, ec), end; !ec && it != end; it.increment(ec)) {
        struct stat st;
        if (::stat(it->path().c_str(), &st) != 0) continue;
        bool folder = S_ISDIR(st.st_mode);
        if (atRoot && !folder) continue;
        entries.push_back({it->path().filename().string(), atRoot ? ItemVault : folder ? ItemFolder : ItemFile,
                           folder ? 0 : (jlong)st.st_size, (jlong)st.st_mtime});
    }
    std::sort(entries.begin(), entries.end(), [](const Entry& a, const Entry& b) { return a.name < b.name; });

    jclass cls = env->FindClass(ItemClass);
    if (!cls) return nullptr;
    jmethodID init = env->GetMethodID(cls, "<init>", "()V");
    jfieldID size = env->GetFieldID(cls, "size", "J"), modTime = env->GetFieldID(cls, "modTime", "J");
    jfieldID type = env->GetFieldID(cls, "type", "I");
    jobjectArray arr = nullptr;
    if (init && size && modTime && type) arr = env->NewObjectArray((jsize)entries.size(), cls, nullptr);
    for (size_t i = 0; arr && i < entries.size(); ++i) {
        jobject item = env->NewObject(cls, init);
        if (!item) break;
        setString(env, item, cls, "id", entries[i].name);
        setString(env, item, cls, "name", entries[i].name);
        env->SetLongField(item, size, entries[i].size);
        env->SetLongField(item, modTime, entries[i].modTime);
        env->SetIntField(item, type, entries[i].type);
        env->SetObjectArrayElement(arr, (jsize)i, item);
        env->DeleteLocalRef(item);
    }
    env->DeleteLocalRef(cls);
    return arr;
}

}  // extern "C"
