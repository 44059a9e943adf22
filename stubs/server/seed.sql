-- Seed of the stand-in content server's lesson database (see java/stubs/ContentServer.java).
-- Lesson content: one line per line of the conversation; a line holding only ";" separates the
-- conversations of a lesson, whose Audio then names one file per conversation.
CREATE TABLE tblPackageGroup (PackGroupID INTEGER PRIMARY KEY, PackGroupName TEXT);
CREATE TABLE tblPackage (PackGroupID INTEGER, PackID INTEGER, PackName TEXT);
CREATE TABLE tblDetail (ID INTEGER PRIMARY KEY, PackGroupID INTEGER, PackID INTEGER, Title TEXT, Content TEXT, Audio TEXT);

INSERT INTO tblPackageGroup VALUES (1, 'For Kids');
INSERT INTO tblPackageGroup VALUES (2, 'For Travellers');
INSERT INTO tblPackageGroup VALUES (3, 'Easy English');

INSERT INTO tblPackage VALUES (1, 1, 'Basics');
INSERT INTO tblPackage VALUES (1, 2, 'School');
INSERT INTO tblPackage VALUES (2, 1, 'At the Airport');
INSERT INTO tblPackage VALUES (2, 2, 'Hotel');
INSERT INTO tblPackage VALUES (3, 1, 'Daily Life');

INSERT INTO tblDetail VALUES (1, 1, 1, 'Greetings', 'A: Hello!
B: Hi, how are you?
A: I''m fine, thanks.', 'Audio/greetings.mp3');
INSERT INTO tblDetail VALUES (2, 1, 1, 'Colours', 'A: What colour is your bag?
B: It is &quot;red&quot;.', 'colours.mp3');
INSERT INTO tblDetail VALUES (3, 1, 1, 'Numbers', 'A: One, two.
B: Three!
;
A: Four, five.
B: Six!', 'numbers1.mp3;numbers2.mp3');
INSERT INTO tblDetail VALUES (4, 1, 2, 'In Class', '<b>A:</b> May I come in?
<b>B:</b> Yes, please.', 'class.mp3');
INSERT INTO tblDetail VALUES (5, 2, 1, 'Check-in', 'I. EXAMPLES:
A: Your passport, please.
II. DIALOGUES:
A: Window or aisle?
B: Window, please.', 'checkin.mp3');
INSERT INTO tblDetail VALUES (6, 3, 1, 'Breakfast', 'A: What''s for breakfast?
B: Eggs and toast.', 'breakfast.mp3');
