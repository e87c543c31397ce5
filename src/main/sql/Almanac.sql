-- Schema of the Almanac database on the app's SQL Server: tables only, all in dbo.

CREATE SCHEMA IF NOT EXISTS dbo;

CREATE TABLE dbo.Comp (
    CompID INT,
    CompName VARCHAR(100),
    CompType VARCHAR(1),
    State VARCHAR(50),
    City VARCHAR(50)
);

CREATE TABLE dbo.Sections (
    SectionId INT,
    SectionTitle VARCHAR(50),
    SchoolID INT
);

CREATE TABLE dbo.Scholar (
    ScholarID INT,
    ScholarName VARCHAR(100),
    SRNo VARCHAR(20),
    SectionId INT,
    SchoolID INT,
    Gender VARCHAR(10),
    RollNo INT,
    FatherName VARCHAR(100),
    MotherName VARCHAR(100)
);

CREATE TABLE dbo.ScholarsInfo (
    AutoID INT,
    ScholarID INT,
    SchoolID INT,
    Mob VARCHAR(20),
    Relationship VARCHAR(20),
    AllowViewData VARCHAR(1)
);

CREATE TABLE dbo.Almanac (
    AlmanacID INT,
    SchoolID INT,
    SectionID INT,
    SchDate DATE,
    Matter VARCHAR(500),
    LocalLang1 NVARCHAR(500)
);
