#!/usr/bin/env python3
"""textstats: the small text-analysis tool the engine stand-in's catalog ships (method "bundled").
Reads text on stdin and prints its word, line and character counts and its most frequent word."""
import collections
import re
import sys

text = sys.stdin.read()
words = re.findall(r"[\w']+", text.lower())
top = collections.Counter(words).most_common(1)
print(f"words {len(words)} · lines {len(text.splitlines())} · characters {len(text)}"
      + (f" · most frequent: {top[0][0]} ({top[0][1]})" if top else ""))
