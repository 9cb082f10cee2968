#!/usr/bin/env python3
"""Stand-in for the app's PHP API server (the scripts under admin/api/).

It exists only for running and testing the app on this machine; it is not the
real server. Endpoints, request fields and response fields follow the app's
callers (api/ApiService.kt and model/*.kt). Payment is not rebuilt: orders are
recorded and pay parameters are built from them, but nothing ever marks an
order paid or makes a user a member. Google sign-in is not rebuilt either.

Run:  python3 stubs/api_server.py [--port N] [--data FILE]
Port defaults to $SANCIGUO_API_PORT, else 8765; the data file defaults to
$SANCIGUO_API_DATA, else stubs/api_data.json (created with seed data if
missing). The data file is read at every request and written after every
change, so tests may edit it between requests. Binds 127.0.0.1 only.
"""
import argparse
import hashlib
import hmac
import json
import os
import secrets
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

WECHAT_APP_ID = "wx_standin_appid"
WECHAT_MCH_ID = "1900000000"
WECHAT_KEY = b"standin-wechat-sign-key"
ALIPAY_APP_ID = "2021000000000000"
ALIPAY_KEY = b"standin-alipay-sign-key"
PREFIX = "/admin/api/"

LOCK = threading.Lock()
DATA_FILE = None
ORDER_COUNTER = [0]


def now_str():
    return time.strftime("%Y-%m-%d %H:%M:%S")


def seed_data():
    return {
        "users": [],
        "orders": [],
        "device_log": {},
        "products": [
            {"id": 2, "name": "月度会员", "price": 19.9, "duration": 30, "status": 1},
            {"id": 3, "name": "年度会员", "price": 99.0, "duration": 365, "status": 1},
            {"id": 4, "name": "永久会员", "price": 199.0, "duration": 36500, "status": 1},
        ],
        "sensitive_keywords": [
            {"keyword": "测试", "type": 0},
            {"keyword": "示例 词语", "type": 1},
        ],
        "uninstall_keywords": [
            {"keyword": "卸载", "type": 0},
            {"keyword": "删除 应用", "type": 1},
        ],
        "app_version": {"versionCode": 1, "versionName": "1.0", "updateContent": "",
                        "downloadUrl": "", "isForce": False},
    }


def load():
    if not os.path.exists(DATA_FILE):
        save(seed_data())
    with open(DATA_FILE, encoding="utf-8") as f:
        data = json.load(f)
    for key, value in seed_data().items():
        data.setdefault(key, value)
    return data


def save(data):
    tmp = DATA_FILE + ".tmp"
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(data, f, ensure_ascii=False, indent=2)
    os.replace(tmp, DATA_FILE)


def ok(data, message="成功", status=1):
    return {"status": status, "message": message, "data": data}


def fail(message):
    return {"status": 0, "message": message, "data": None}


def hash_password(password, salt=None):
    salt = salt or secrets.token_hex(8)
    return salt + "$" + hashlib.sha256((salt + password).encode("utf-8")).hexdigest()


def check_password(password, stored):
    salt, _, _ = (stored or "").partition("$")
    return bool(salt) and hmac.compare_digest(hash_password(password, salt), stored)


PUBLIC_USER_KEYS = ("id", "username", "email", "register_time", "last_login", "status",
                    "is_member", "member_expire_time", "logout_token", "force_logout")


def public_user(user):
    return {k: user.get(k) for k in PUBLIC_USER_KEYS}


def as_int(value):
    try:
        return int(str(value).strip())
    except (TypeError, ValueError):
        return None


def text(body, key):
    value = body.get(key)
    return "" if value is None else str(value).strip()


def find_user(data, user_id):
    uid = as_int(user_id)
    return next((u for u in data["users"] if u["id"] == uid), None)


def find_product(data, product_id):
    pid = as_int(product_id)
    return next((p for p in data["products"] if p["id"] == pid and p.get("status") == 1), None)


# ---- handlers: each takes (data, body, query) and returns (response, changed) ----

def register(data, body, query):
    username, email, password = text(body, "username"), text(body, "email"), text(body, "password")
    if not username or not email or not password:
        return fail("用户名、邮箱和密码都不能为空"), False
    if any(u["username"] == username for u in data["users"]):
        return fail("用户名已存在"), False
    user = {"id": max((u["id"] for u in data["users"]), default=0) + 1,
            "username": username, "email": email, "password": hash_password(password),
            "register_time": now_str(), "last_login": None, "status": 1, "is_member": 0,
            "member_expire_time": None, "logout_token": None, "force_logout": 0,
            "device_id": None, "device_name": None}
    data["users"].append(user)
    return ok(public_user(user), "注册成功"), True


def login(data, body, query):
    username, password = text(body, "username"), text(body, "password")
    user = next((u for u in data["users"] if u["username"] == username), None)
    if not username or user is None:
        return fail("用户不存在"), False
    if not check_password(password, user.get("password")):
        return fail("密码错误"), False
    if user.get("status", 1) != 1:
        return fail("账号已被禁用"), False
    user.update(logout_token=secrets.token_hex(16), last_login=now_str(), force_logout=0,
                device_id=text(body, "deviceId") or None,
                device_name=text(body, "deviceName") or None)
    return ok(public_user(user), "登录成功"), True


def google_login(data, body, query):
    return fail("本地替身服务器未实现 Google 登录"), False


def get_user_info(data, body, query):
    user = find_user(data, body.get("user_id", query.get("user_id")))
    if user is None:
        return fail("用户不存在"), False
    return ok(public_user(user)), False


def keyword_list(name):
    def handler(data, body, query):
        items = [{"keyword": str(k.get("keyword", "")), "type": as_int(k.get("type")) or 0}
                 for k in data[name]]
        return ok(items, "ok", status=0), False
    return handler


def check_update(data, body, query):
    code = as_int(query.get("version_code"))
    if code is None:
        return {"code": 400, "msg": "缺少或无效的 version_code", "data": None}, False
    v = data["app_version"]
    newest = as_int(v.get("versionCode")) or 0
    need = newest > code
    return {"code": 200, "msg": "有新版本" if need else "已是最新版本",
            "data": {"needUpdate": need, "isForce": bool(v.get("isForce")) and need,
                     "versionCode": newest, "versionName": str(v.get("versionName", "")),
                     "updateContent": str(v.get("updateContent", "")),
                     "downloadUrl": str(v.get("downloadUrl", ""))}}, False


def get_vip_products(data, body, query):
    items = [{"id": p["id"], "name": p["name"], "price": float(p["price"]),
              "duration": p["duration"], "status": p["status"]}
             for p in data["products"] if p.get("status") == 1]
    return ok(items), False


def new_order(data, body, prefix, payment_type):
    user = find_user(data, body.get("user_id"))
    if user is None:
        return None, None, fail("用户不存在")
    product = find_product(data, body.get("product_id"))
    if product is None:
        return None, None, fail("商品不存在或已下架")
    ORDER_COUNTER[0] += 1
    order_no = "%s%s%04d%s" % (prefix, time.strftime("%Y%m%d%H%M%S"), ORDER_COUNTER[0] % 10000,
                               secrets.token_hex(2).upper())
    order = {"order_no": order_no, "user_id": user["id"], "product_id": product["id"],
             "amount": float(product["price"]), "payment_type": payment_type,
             "status": "unpaid", "created_time": now_str()}
    data["orders"].append(order)
    return order, product, None


def sign_fields(fields, key):
    plain = "&".join("%s=%s" % (k, fields[k]) for k in sorted(fields))
    return hmac.new(key, plain.encode("utf-8"), hashlib.sha256).hexdigest().upper()


def wechat_order(data, body, query):
    order, product, error = new_order(data, body, "WX", "wechat")
    if error:
        return error, False
    info = {"appid": WECHAT_APP_ID, "partnerid": WECHAT_MCH_ID,
            "prepayid": "wx_prepay_" + hashlib.sha256(order["order_no"].encode()).hexdigest()[:24],
            "package": "Sign=WXPay", "noncestr": secrets.token_hex(16),
            "timestamp": str(int(time.time()))}
    info["sign"] = sign_fields(info, WECHAT_KEY)
    return ok(info, "订单创建成功（支付未实现）"), True


def alipay_order(data, body, query):
    order, product, error = new_order(data, body, "ALI", "alipay")
    if error:
        return error, False
    params = {"app_id": ALIPAY_APP_ID, "method": "alipay.trade.app.pay",
              "out_trade_no": order["order_no"], "total_amount": "%.2f" % order["amount"],
              "subject": product["name"], "timestamp": now_str()}
    params["sign"] = sign_fields(params, ALIPAY_KEY)
    return ok({"order_no": order["order_no"], "order_string": urllib.parse.urlencode(params),
               "amount": order["amount"], "product_name": product["name"],
               "payment_type": "alipay"}, "订单创建成功（支付未实现）"), True


def check_device_login(data, body, query):
    user = find_user(data, body.get("user_id"))
    if user is None:
        return fail("用户不存在"), False
    action = text(body, "action")
    if action not in ("login", "logout"):
        return fail("action 只能是 login 或 logout"), False
    entry = {"device_id": text(body, "device_id"), "device_name": text(body, "device_name"),
             "action": action, "time": now_str()}
    data["device_log"].setdefault(str(user["id"]), []).append(entry)
    if action == "logout":
        user["device_id"] = user["device_name"] = None
    else:
        user["device_id"], user["device_name"] = entry["device_id"] or None, entry["device_name"] or None
    return ok(True), True


def check_force_logout(data, body, query):
    user = find_user(data, body.get("user_id"))
    if user is None:
        return fail("用户不存在"), False
    token = text(body, "token")
    if user.get("force_logout") or (token and token != (user.get("logout_token") or "")):
        # a newer login elsewhere is dated by that login; a flag set by hand, by now
        when = now_str() if user.get("force_logout") else (user.get("last_login") or now_str())
        return ok({"force_logout": True, "reason": "账号已在其他设备登录",
                   "forced_logout_time": when}), False
    return ok({"force_logout": False}), False


def reset_force_logout(data, body, query):
    user = find_user(data, body.get("user_id"))
    if user is None:
        return fail("用户不存在"), False
    user["force_logout"] = 0
    return ok(True), True


HANDLERS = {
    "register.php": register,
    "login.php": login,
    "google_login.php": google_login,
    "get_user_info.php": get_user_info,
    "get_sensitive_keywords.php": keyword_list("sensitive_keywords"),
    "get_uninstall_keywords.php": keyword_list("uninstall_keywords"),
    "check_update.php": check_update,
    "get_vip_products.php": get_vip_products,
    "create_wechat_order.php": wechat_order,
    "wechat_simple_order.php": wechat_order,
    "create_alipay_app_order.php": alipay_order,
    "check_device_login.php": check_device_login,
    "check_force_logout.php": check_force_logout,
    "reset_force_logout.php": reset_force_logout,
}


class Handler(BaseHTTPRequestHandler):
    def send_json(self, code, obj):
        raw = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def handle_any(self, method):
        url = urllib.parse.urlsplit(self.path)
        name = url.path[len(PREFIX):] if url.path.startswith(PREFIX) else None
        handler = HANDLERS.get(name)
        if handler is None:
            return self.send_json(404, {"status": 0, "message": "not found", "data": None})
        query = {k: v[0] for k, v in urllib.parse.parse_qs(url.query).items()}
        body = {}
        if method == "POST":
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length) if length else b""
            try:
                body = json.loads(raw.decode("utf-8")) if raw.strip() else {}
            except (UnicodeDecodeError, json.JSONDecodeError):
                return self.send_json(200, fail("请求体不是有效的 JSON"))
            if not isinstance(body, dict):
                return self.send_json(200, fail("请求体必须是 JSON 对象"))
        with LOCK:
            try:
                data = load()
                response, changed = handler(data, body, query)
                if changed:
                    save(data)
            except Exception as exc:  # keep the stand-in answering with JSON
                return self.send_json(500, fail("服务器内部错误: %s" % exc))
        self.send_json(200, response)

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def log_message(self, fmt, *args):
        pass


def main():
    global DATA_FILE
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Stand-in for the app's PHP API server.")
    parser.add_argument("--port", type=int,
                        default=int(os.environ.get("SANCIGUO_API_PORT") or 8765))
    parser.add_argument("--data", default=os.environ.get("SANCIGUO_API_DATA")
                        or os.path.join(here, "api_data.json"))
    args = parser.parse_args()
    DATA_FILE = os.path.abspath(args.data)
    with LOCK:
        load()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("API stand-in listening on http://127.0.0.1:%d/" % server.server_port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
