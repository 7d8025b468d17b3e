"""Writes the level pack src/main/resources/m in the format GameCanvas.loadLevel reads.

Every stage is open floor (0) bounded by the map edge; walls (17) stand only where an element
needs them. Run from the project root: python3 tools/levels.py
"""
import struct

FLOOR, WALL, ARROWS, CHAPTER_EXIT, SAVE_SIGN, BOSS = 0, 17, 19, 26, 124, 102

# The hero's start in pixels, as GameCanvas.startLevel places it.
STARTS = {
	"1-1": (16, 12), "1-2": (264, 12), "1-3": (280, 273),
	"2-1": (436, 264), "2-2": (88, 12), "2-3": (184, 15), "2-4": (132, 36),
	"3-1": (224, 339), "3-2": (232, 348), "3-3": (136, 267),
	"4-1": (248, 429), "4-2": (440, 21), "4-3": (72, 201), "4-4": (120, 171),
	"5-1": (244, 212), "5-2": (132, 32), "5-3": (132, 12), "5-4": (4, 111), "5-5": (132, 12), "5-6": (184, 276),
}
# Boss stages: the sign that makes the boss vulnerable and the column and rows that beating it clears.
BOSSES = {"2-4": (118, 3, 2), "3-3": (119, 6, 10), "4-4": (117, 3, 3), "5-6": (117, None, None)}
LAST_STAGES = ("1-3", "2-4", "3-3", "4-4", "5-6")


class Level:
	def __init__(self, name, rows=0, cols=0):
		x, y = STARTS[name]
		self.column, self.row = x // 16, y // 12
		self.rows, self.cols = max(self.row + 8, rows, 14), min(max(self.column + 8, cols, 20), 36)
		self.tiles = [[FLOOR] * self.cols for _ in range(self.rows)]
		self.groups = [[], [], []]

	def put(self, row, column, tile):
		self.tiles[row][column] = tile & 0xFF

	def data(self):
		out = bytes([self.rows, self.cols, 0]) + b"".join(bytes(row) for row in self.tiles)
		for group in self.groups:
			out += bytes([len(group)])
			for (column, row), points in group:
				out += bytes([column, row, len(points)]) + b"".join(bytes(point) for point in points)
		return out


def first_stage():
	level = Level("1-1", 20, 30)
	for item in range(8):  # one pickup of each item 34..41
		level.put(1, 4 + 2 * item, 50 + item)
	level.put(1, 24, SAVE_SIGN)
	level.put(4, 3, 65)  # keyhole, used with the bat's tooth from (5, 3)
	level.put(4, 4, -65)
	level.put(4, 8, 69)  # ring, used with the shroud from (3, 8): the rope runs down to (7, 8)
	level.put(5, 8, WALL)
	level.put(6, 8, WALL)
	level.put(4, 13, 70)  # shroud from (4, 12) facing right: stairs open at (8, 15)
	level.put(8, 15, WALL)
	level.put(8, 16, WALL)
	level.groups[2].append(((13, 4), [(15, 8)]))
	level.put(4, 18, 67)  # skull, beetle shell from (4, 17) facing right: the flames go out
	level.put(8, 18, 71)
	level.put(8, 19, 71)
	level.groups[1].append(((18, 4), [(18, 8), (19, 8)]))
	level.put(4, 23, 66)  # bone from (5, 23): the door at (8, 25..26) opens
	for column in range(24, 28):
		level.put(8, column, WALL)
	level.groups[0].append(((23, 4), [(25, 8), (26, 8)]))
	level.put(10, 2, ARROWS)
	level.put(10, 8, 116)  # tip sign 3
	for kind, column in ((1, 20), (2, 22), (3, 24), (4, 26)):
		level.put(17, column, 97 + kind)
	level.put(17, 18, 82)  # a kind-1 creature that is not active
	return level


def stage(chapter, number):
	name = "%d-%d" % (chapter, number)
	if name == "1-1":
		return first_stage()
	level = Level(name)
	row, column = level.row, level.column
	if name in BOSSES:
		sign, cleared_column, cleared_row = BOSSES[name]
		level.put(row, column + 3, sign)
		level.put(row + 4, column + 3, BOSS)
		level.put(row - 2 if row > 3 else row + 2, column + 1, ARROWS)
		if cleared_column is not None:
			for offset in range(-1, 3):
				level.put(cleared_row + offset, cleared_column, WALL)
			level.put(cleared_row, cleared_column - 1, CHAPTER_EXIT)
			level.put(cleared_row + 1, cleared_column - 1, CHAPTER_EXIT)
	elif name in LAST_STAGES:
		level.put(row, column - 2, CHAPTER_EXIT)
		level.put(row + 1, column - 2, CHAPTER_EXIT)
	else:
		level.put(row, column + 3, SAVE_SIGN)
	if name not in BOSSES:
		level.put(level.rows - 2, level.cols - 2, 97 + 1 + (number % 4))
	return level


names, blobs = [], []
for chapter, stages in enumerate((3, 4, 3, 4, 6), 1):
	for number in range(1, stages + 1):
		names.append("%d-%d" % (chapter, number))
		blobs.append(stage(chapter, number).data())
header_size = 3 + sum(1 + len(name) + 2 for name in names) + 3
header, offset = bytes([len(names)]) + struct.pack(">H", header_size), 0
for name, blob in zip(names, blobs):
	header += bytes([len(name)]) + name.encode() + struct.pack(">H", offset)
	offset += len(blob)
header += bytes([0]) + struct.pack(">H", offset)
with open("src/main/resources/m", "wb") as pack:
	pack.write(header + b"".join(blobs))
