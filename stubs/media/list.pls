[playlist]
File1=http://127.0.0.1:8765/media/pls_one.mp3
Title1=PLS one
File2=http://127.0.0.1:8765/media/pls_two.mp3
Title2=PLS two
NumberOfEntries=2
Version=2
