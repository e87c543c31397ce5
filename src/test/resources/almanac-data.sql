INSERT INTO Almanac.dbo.Comp VALUES (1, 'Green School', 'S', 'MP', 'Indore');
INSERT INTO Almanac.dbo.Sections VALUES (10, 'V-A', 1), (11, 'VI-B', 1), (12, 'VII-C', 1);
INSERT INTO Almanac.dbo.Scholar VALUES (101, 'ASHA', 'SR1', 10, 1, 'F', 1, 'RAM', ''),
    (102, 'VIJAY', 'SR2', 11, 1, 'M', 2, 'RAM', ''), (103, 'MEERA', 'SR3', 12, 1, 'F', 3, '', 'SITA');
INSERT INTO Almanac.dbo.ScholarsInfo VALUES (1, 101, 1, '9000000001', 'Father', 'Y'),
    (2, 102, 1, '9000000001', 'Father', 'Y'), (3, 103, 1, '9000000001', 'Mother', 'N');
INSERT INTO Almanac.dbo.Almanac VALUES (1, 1, 10, CURRENT_DATE, 'Sports day', NULL),
    (2, 1, 11, CURRENT_DATE, 'Exam', 'Pariksha'), (3, 1, 12, CURRENT_DATE, 'Trip', NULL),
    (4, 1, 10, CURRENT_DATE, 'Holiday', NULL);
