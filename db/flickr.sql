-- The part of the flickr database that CassandraAccessor.addBatch uses; bin/services loads it as
-- root. Loading it again changes nothing.
CREATE DATABASE IF NOT EXISTS flickr;
USE flickr;

CREATE TABLE IF NOT EXISTS image (
    id INT PRIMARY KEY,
    cid VARCHAR(64) NOT NULL
);

-- One row for each failed attempt to read an image's file.
CREATE TABLE IF NOT EXISTS cassandra_insert_error (
    image_id INT NOT NULL,
    attempt DATETIME NOT NULL
);

-- The image's file name in the image folder.
CREATE OR REPLACE FUNCTION cid2file(cid VARCHAR(64)) RETURNS VARCHAR(68) DETERMINISTIC
    RETURN CONCAT(cid, '.jpg');

CREATE USER IF NOT EXISTS 'FlickrDownloader'@'localhost' IDENTIFIED BY '<password>';
GRANT ALL ON flickr.* TO 'FlickrDownloader'@'localhost';
