#!/usr/bin/env python3
"""Builds src/main/assets/WordWeb.zip (holding WordWeb.db, SQLite) from data/words.txt.

The tables and columns are the ones the queries in DictionaryDatabase.java and WordWebDb.java read.
Run: python3 data/make_dictionary.py
"""
import os
import re
import sqlite3
import tempfile
import unicodedata
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
WORDS = os.path.join(ROOT, 'data', 'words.txt')
TABLE_JAVA = os.path.join(ROOT, 'src/main/java/com/fenvezo/android/wordweb/db/SubstringTable.java')
OUT = os.path.join(ROOT, 'src/main/assets/WordWeb.zip')

POS = ['Noun', 'Verb', 'Adjective', 'Adverb', 'Phrase']  # word_types: word_type = index
# Usage bits, as SearchFilters.flagValues has them
USAGE = {'British': 2, 'American': 4, 'Canadian': 8, 'UK': 16, 'Australian': 32, 'Irish': 64,
         'New Zealand': 128, 'South African': 256, 'Asia': 512, 'vulgar': 1024, 'offensive': 2048,
         'archaic': 4096, 'non-standard': 8192, 'dialect': 16384, 'informal': 0x20000, 'slang': 0x40000,
         'formal': 0x80000, 'rare': 0x100000, 'technical': 0x200000, 'literary': 0x400000}
REGIONS, VULGAR, COMMON, INTERNATIONAL = 0x3FE, 1024 | 2048, 0x8000, 0x10000
# derived.derived_type of a form, and the word type it has
FORMS = {'plural': (1, 0), '3rd': (2, 1), 'past': (3, 1), 'participle': (4, 1), 'ing': (5, 1),
         'comparative': (6, 2), 'superlative': (7, 2)}
IRREGULAR = {'irregular': 1, 'British': 2, 'American': 3}   # derived.irreg; 0 = regular
# unique_words.flag: bits 0-4 part of speech (1 << word_type), 32 derived form, 64 common word
# unique_words.is_derived: 8 derived form, 2 hidden from prefix lists, 16 hidden from searches
TEXT_KEY, ESCAPE, PRON_KEY = b'2lkJ3#', 0x0A, b'wWb'
PRON_CHARS = " '(),-1234567:ACDEFHIJKLMNOPRSTUWXYZ[]`abcdefghijklmnoprstuvwxyz|\u00e3\u00f3\u00fa\u00fb"


def load_table():
    table = [None] * 256
    for code, text in re.findall(r'strings\[0x([0-9A-F]{2})\] = "(.*)";', open(TABLE_JAVA).read()):
        table[int(code, 16)] = text.encode()
    return table


TABLE = load_table()
CODES = sorted([(s, c) for c, s in enumerate(TABLE) if s], key=lambda e: -len(e[0]))


def encode_text(text):
    """The reverse of DictionaryDatabase.decodeBytes: substring codes, escapes, then XOR."""
    data, out, i = text.encode('utf-8'), bytearray(), 0
    while i < len(data):
        code = next((c for s, c in CODES if data.startswith(s, i)), None)
        if code is not None:
            out.append(code)
            i += len(TABLE[code])
            continue
        if TABLE[data[i]] is not None or data[i] == ESCAPE:
            out.append(ESCAPE)
        out.append(data[i])
        i += 1
    return bytes(b ^ TEXT_KEY[n % len(TEXT_KEY)] for n, b in enumerate(out))


def encode_pron(text):
    """The reverse of WordWebDb.decodePronunciation: 0x80 on a char means a hyphen follows it."""
    out, i = [], 0
    while i < len(text):
        index = PRON_CHARS.index(text[i])
        i += 1
        if i < len(text) and text[i] == '-' and index != 5:
            index |= 0x80
            i += 1
        out.append(index)
    return bytes(b ^ PRON_KEY[n % 3] for n, b in enumerate(out))


def base_letter(c):
    """DictionaryDatabase.toBaseLetter."""
    if c < 128 or c >= 0x100:
        return chr(c)
    base = chr(c)
    if 0xC0 <= c <= 0xC5 or 0xE0 <= c <= 0xE5:
        base = 'A'
    if c in (0xC7, 0xE7):
        base = 'C'
    elif 200 <= c <= 203 or 232 <= c <= 235:
        base = 'E'
    elif 204 <= c <= 208 or 236 <= c <= 239:
        base = 'I'
    elif c in (209, 241):
        base = 'N'
    elif 210 <= c <= 214 or c == 216 or 242 <= c <= 246 or c == 248:
        base = 'O'
    elif c == 223:
        base = 'S'
    elif 217 <= c <= 220 or 249 <= c <= 252:
        base = 'U'
    elif c in (0xDD, 0xFD, 0xFF):
        base = 'Y'
    return base


def normalize(s):
    """DictionaryDatabase.normalize: uppercase, no spaces or punctuation, accents folded."""
    out = []
    for ch in s[:s.index('[')] if '[' in s else s:
        c = ord(ch)
        if (ch in "!\"'()-./?;:[\\]{}&") or unicodedata.category(ch) in ('Zs', 'Zl', 'Zp'):
            continue
        if c < 128:
            out.append(ch.upper())
        elif c in (0xAE, 0xA9):
            continue
        elif c in (0xC6, 0xE6):
            out.append('AE')
        elif c in (0x152, 0x153, 0x276):
            out.append('OE')
        elif c in (0x10D, 0x10C):
            out.append('C')
        elif c in (0x159, 0x158):
            out.append('R')
        elif c in (0x161, 0x160):
            out.append('S')
        elif c <= 0x2000 or c >= 0x206F:
            out.append((ch.upper() if len(ch.upper()) == 1 else ch) if c > 0xFF else base_letter(c))
    return ''.join(out) or s.replace("'", '')


def sort_letters(key):
    """DictionaryDatabase.sortLetters: letters sorted by char code (chars >= 256 dropped)."""
    return ''.join(sorted(ch for ch in key if ord(ch) < 256))


def split(text):
    return [t.strip() for t in (text or '').split(',') if t.strip()]


def parse(path):
    words, labels = [], {}
    for line in open(path, encoding='utf-8'):
        text, depth = line.strip(), len(line) - len(line.lstrip())
        if not text or text.startswith('#'):
            continue
        if depth == 0:
            m = re.match(r'([^\[/]+?)\s*(?:\[(.*?)\])?\s*(?:/(.*)/)?$', text)
            word = {'word': m[1], 'tags': split(m[2]), 'pron': m[3], 'senses': []}
            words.append(word)
            continue
        m = re.match(r'(Noun|Verb|Adjective|Adverb) (\S+)\s*(?:\[(.*?)\])?\s*(?::\s*(.*)|=\s*(\S+))$', text)
        if m and depth == 2:
            sense = {'pos': POS.index(m[1]), 'label': m[2], 'tags': split(m[3]), 'text': m[4], 'same': m[5],
                     'examples': []}
            word['senses'].append(sense)
            labels[m[2]] = sense
            continue
        key, _, value = text.partition(':')
        if depth == 2 and key == 'forms':
            word['forms'] = re.findall(r'\s*([^,(]+?)\s*\(([^)]*)\)', value)
        elif depth == 2:
            word[key] = split(value)
        elif key == 'eg':
            sense['examples'].append(value.strip())
        else:
            sense[key] = split(value)
    return words, labels


SCHEMA = """
create table android_metadata (locale text);
insert into android_metadata values ('en_US');
create table unique_words (word text, equiv_word text, word_id integer, is_derived integer, flag integer,
  anag text, include_usage integer, exclude_usage integer);
create table first_letters (first_letter text, length integer, cnt integer, include_usage integer,
  exclude_usage integer);
create table homonyms_confused (word text, equiv text, equiv_word text, type integer, usage integer);
create table word_senses (word text, equiv_word text, word_type integer, id integer, sense_no integer,
  usage integer, word_sense integer);
create table definitions (id integer primary key, definition blob);
create table word_types (word_type integer primary key, name text);
create table examples (word_sense integer, example blob);
create table antonym (word_sense1 integer, word_sense2 integer);
create table similar (id1 integer, id2 integer);
create table type_of (word_sense1 integer, word_sense2 integer);
create table part_of (word_sense1 integer, word_sense2 integer);
create table see_derived (id integer, word_id integer, types integer);
create table derived (word text, root_id integer, derived_type integer, word_type integer, irreg integer);
create table sound_pronunciations (word integer, word_tp integer, pronunciation blob, idUS integer,
  idUK integer);
create table mapping (word1 text, word2 text);
"""


def build(db_path):
    words, labels = parse(WORDS)
    db = sqlite3.connect(db_path)
    db.executescript(SCHEMA)
    db.executemany('insert into word_types values (?, ?)', enumerate(POS))

    # Senses: a sense with "= OTHER" shares OTHER's definition id (synonyms)
    all_senses = [(w, s) for w in words for s in w['senses']]
    definitions = [s for w, s in all_senses if s['text']]
    for n, s in enumerate(definitions, 1):
        s['id'] = n
        db.execute('insert into definitions values (?, ?)', (n, encode_text(s['text'])))
    for n, (w, s) in enumerate(all_senses, 1):
        s['word_sense'] = n
        s['id'] = s.get('id') or labels[s['same']]['id']
        s['usage'] = sum(USAGE[t] for t in s['tags'])
        if not s['usage'] & REGIONS:
            s['usage'] |= INTERNATIONAL
        s['sense_no'] = [x['pos'] for x in w['senses'][:w['senses'].index(s) + 1]].count(s['pos'])
    for w, s in all_senses:
        db.execute('insert into word_senses values (?, ?, ?, ?, ?, ?, ?)', (w['word'], normalize(w['word']),
                   s['pos'], s['id'], s['sense_no'], s['usage'], s['word_sense']))
        db.executemany('insert into examples values (?, ?)', [(s['word_sense'], encode_text(e)) for e in s['examples']])
        for other in map(labels.get, s.get('antonym', [])):
            db.executemany('insert into antonym values (?, ?)', [(s['word_sense'], other['word_sense']),
                                                                  (other['word_sense'], s['word_sense'])])
        for other in map(labels.get, s.get('similar', [])):
            db.executemany('insert into similar values (?, ?)', [(s['id'], other['id']), (other['id'], s['id'])])
        for other in map(labels.get, s.get('type of', [])):
            db.execute('insert into type_of values (?, ?)', (s['id'], other['id']))
        for other in map(labels.get, s.get('part of', [])):
            db.execute('insert into part_of values (?, ?)', (s['id'], other['id']))

    # unique_words: headwords and their forms, in equiv_word order; word_id = rowid
    rows = {}
    for w in words:
        usages = [s['usage'] for s in w['senses']]
        include = 0
        for u in usages:
            include |= u & (REGIONS | INTERNATIONAL)
        exclude = VULGAR
        for u in usages:
            exclude &= u
        common = 'common' in w['tags']
        flag = (64 if common else 0) | (16 if ' ' in w['word'] else 0)
        for s in w['senses']:
            flag |= 1 << s['pos']
        rows[w['word']] = [0, flag, include | (COMMON if common else 0), exclude]
        for form, tags in w.get('forms', []):
            kind = FORMS[split(tags)[0]][1]
            hidden = 2 | 16 if 'hidden' in tags else 0
            rows.setdefault(form, [8 | hidden, 32 | 1 << kind, include, exclude])
    ids = {}
    for n, word in enumerate(sorted(rows, key=lambda x: (normalize(x), x)), 1):
        ids[word] = n
        is_derived, flag, include, exclude = rows[word]
        equiv = normalize(word)
        db.execute('insert into unique_words (rowid, word, equiv_word, word_id, is_derived, flag, anag, include_usage,'
                   ' exclude_usage) values (?, ?, ?, ?, ?, ?, ?, ?, ?)',
                   (n, word, equiv, n, is_derived, flag, sort_letters(equiv), include, exclude))

    # first_letters: how many listed words (is_derived & 2 = 0) start with each 1-3 letter prefix
    db.execute('insert into first_letters select substr(equiv_word, 1, n.length), n.length, count(*), include_usage,'
               ' exclude_usage from unique_words, (select 1 as length union select 2 union select 3) n'
               ' where is_derived & 2 = 0 and length(equiv_word) >= n.length group by 1, 2, 4, 5')

    prons = []
    for w in words:
        for form, tags in w.get('forms', []):
            tags = split(tags)
            derived_type, kind = FORMS[tags[0]]
            irreg = max([IRREGULAR.get(t, 0) for t in tags])
            db.execute('insert into derived values (?, ?, ?, ?, ?)', (form, ids[w['word']], derived_type, kind, irreg))
        for phrase in w.get('see also', []):
            db.execute('insert into derived values (?, ?, 0, ?, 0)', (w['word'], ids[phrase], POS.index('Phrase')))
        for word in w.get('derived', []):
            types = 1
            for s in next(x for x in words if x['word'] == word)['senses']:
                types |= 1 << (s['pos'] + 1)
            db.execute('insert into see_derived values (?, ?, ?)', (ids[w['word']], ids[word], types))
        for word in w.get('maps to', []):
            db.execute('insert into mapping values (?, ?)', (w['word'], word))
        for kind, key in ((0, 'sounds like'), (1, 'confused with')):
            for word in w.get(key, []):
                db.executemany('insert into homonyms_confused values (?, ?, ?, ?, 0)',
                               [(w['word'], word, normalize(w['word']), kind), (word, w['word'], normalize(word), kind)])
        if w['pron']:
            prons.append((rows[w['word']][2] & (COMMON | INTERNATIONAL) == COMMON | INTERNATIONAL, w['word'], w['pron']))
    # Common international words last: getRandomWord picks from rowid >= random, so the last row always qualifies
    for _, word, pron in sorted(prons, key=lambda p: p[0]):
        db.execute('insert into sound_pronunciations values (?, 0, ?, 0, 0)', (ids[word], encode_pron(pron)))
    db.commit()
    db.execute('vacuum')
    db.close()


def main():
    with tempfile.TemporaryDirectory() as tmp:
        db_path = os.path.join(tmp, 'WordWeb.db')
        build(db_path)
        os.makedirs(os.path.dirname(OUT), exist_ok=True)
        with zipfile.ZipFile(OUT, 'w', zipfile.ZIP_DEFLATED) as z:
            entry = zipfile.ZipInfo('WordWeb.db', (2020, 1, 1, 0, 0, 0))
            entry.external_attr = 0o644 << 16
            z.writestr(entry, open(db_path, 'rb').read(), zipfile.ZIP_DEFLATED)
    print('wrote', OUT)


if __name__ == '__main__':
    main()
