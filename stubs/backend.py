#!/usr/bin/env python3
"""Stand-in for the backend that runs the LLM bots (the real one commands GPU machines running the
models and is not rebuilt here). It keeps the bots of BOTS_FILE in memory and answers the three
endpoints the app calls, as compact JSON:
  GET  /v1/bots      the bots with their live task fields
  POST /tasks        {"message": text} -> {"task_id": id}, handed to the first free bot with a model
  GET  /tasks/{id}   each query moves a task on: pending -> executing (50) -> completed (100)
Start: python3 stubs/backend.py PORT BOTS_FILE
"""
import json
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

lock = threading.Lock()
bots = []
tasks = {}


def compact(value):
    return json.dumps(value, ensure_ascii=False, separators=(",", ":")).encode("utf-8")


def advance(task):
    """Moves an assigned task one step; a completed task frees its bot and becomes its last result."""
    bot = task.get("bot")
    if bot is None:
        return
    if task["status"] == "pending":
        task.update(status="executing", progress=50)
        bot["current_task_status"] = "executing"
    else:
        task.update(status="completed", progress=100, content=f"{bot['bot_name']}: {task['message']}")
        bot.update(current_task_id=None, current_task_status="idle", last_result=task["content"])
        del task["bot"]
    bot["last_updated"] = time.time()


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, value):
        body = compact(value)
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        with lock:
            if self.path == "/v1/bots":
                return self.answer(200, bots)
            task = tasks.get(self.path[len("/tasks/"):]) if self.path.startswith("/tasks/") else None
            if task is None:
                return self.answer(404, {"error": "not found"})
            advance(task)
            return self.answer(200, {k: v for k, v in task.items() if k not in ("bot", "message")})

    def do_POST(self):
        if self.path != "/tasks":
            return self.answer(404, {"error": "not found"})
        try:
            message = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))["message"]
        except (ValueError, KeyError, TypeError):
            return self.answer(400, {"error": "message is required"})
        with lock:
            task_id = len(tasks) + 1
            task = {"task_id": task_id, "status": "pending", "progress": 0, "content": None, "error": None,
                    "message": message}
            bot = next((b for b in bots if b["model_available"] and b["current_task_id"] is None), None)
            if bot is None:
                task.update(status="failed", error="没有可用的 BOT")
            else:
                task["bot"] = bot
                bot.update(current_task_id=task_id, current_task_status="pending", last_updated=time.time(),
                           task_count=bot["task_count"] + 1)
            tasks[str(task_id)] = task
        self.answer(200, {"task_id": task_id})


if __name__ == "__main__":
    port, bots_file = int(sys.argv[1]), sys.argv[2]
    with open(bots_file, encoding="utf-8") as f:
        bots.extend(json.load(f))
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
