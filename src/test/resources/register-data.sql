-- Server rows for the registration tests (com.zalbetia.register).
INSERT INTO dbo.Comp (CompID, CompName, CompType, State, City) VALUES
    (1, 'Green Valley School', 'S', 'Rajasthan', 'Jaipur'),
    (2, 'Hill Top School', 'S', 'Rajasthan', 'Jaipur'),
    (3, 'Lake View School', 'S', 'Rajasthan', 'Udaipur'),
    (4, 'Green Valley School', 'S', 'Gujarat', 'Surat'),
    (5, 'City Book Depot', 'B', 'Kerala', 'Kochi');

INSERT INTO dbo.Sections (SectionId, SectionTitle, SchoolID) VALUES
    (10, 'I-A', 1),
    (11, 'II-B', 1),
    (12, 'I-A', 2),
    (40, 'I-A', 4);

INSERT INTO dbo.Scholar (ScholarID, ScholarName, SRNo, SectionId, SchoolID, Gender, RollNo, FatherName, MotherName) VALUES
    (5, 'ASHA VERMA', 'SR5', 12, 2, 'Female', 4, '', 'MEENA VERMA'),
    (7, 'RAVI KUMAR', 'SR7', 11, 1, 'Male', 3, 'MOHAN KUMAR', '');

INSERT INTO dbo.ScholarsInfo (AutoID, ScholarID, SchoolID, Mob, Relationship, AllowViewData) VALUES
    (1, 7, 1, '9000000001', 'Father', 'Y'),
    (2, 5, 2, '9000000002', 'Mother', 'N');
