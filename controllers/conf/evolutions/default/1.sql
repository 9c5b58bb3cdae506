# The program's own tables, as models/ declares them (Slick quotes lower-case names on H2).

# --- !Ups

create table "users" (
  "id" BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  "name" VARCHAR NOT NULL,
  "email" VARCHAR NOT NULL,
  "password" VARCHAR NOT NULL,
  "created_at" TIMESTAMP NOT NULL,
  "is_root" BOOLEAN DEFAULT false NOT NULL,
  "approved" BOOLEAN DEFAULT false NOT NULL,
  "license" VARCHAR
);

create table "connections" (
  "id" BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  "hostname" VARCHAR NOT NULL,
  "port" INTEGER DEFAULT 3306 NOT NULL,
  "username" VARCHAR NOT NULL,
  "password" VARCHAR,
  "driver" VARCHAR NOT NULL,
  "ssl" BOOLEAN DEFAULT false NOT NULL,
  "db" VARCHAR DEFAULT 'test' NOT NULL,
  "user_id" BIGINT NOT NULL,
  "title" VARCHAR DEFAULT 'Default' NOT NULL,
  "team_shared" BOOLEAN DEFAULT false NOT NULL
);

create table "queries" (
  "id" BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  "conn_id" BIGINT NOT NULL,
  "hash" VARCHAR NOT NULL,
  "db" VARCHAR,
  "table" VARCHAR,
  "query" VARCHAR NOT NULL,
  "user_id" BIGINT NOT NULL,
  "created_at" TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL,
  "name" VARCHAR,
  "is_favorite" BOOLEAN NOT NULL,
  "team_shared" BOOLEAN DEFAULT false NOT NULL
);
create index "idx_h" on "queries" ("hash");

create table "charts" (
  "id" BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  "title" VARCHAR NOT NULL,
  "query" VARCHAR NOT NULL,
  "settings" VARCHAR NOT NULL,
  "db" VARCHAR NOT NULL,
  "user_id" BIGINT NOT NULL,
  "conn_id" BIGINT NOT NULL,
  "created_at" TIMESTAMP NOT NULL,
  "team_shared" BOOLEAN DEFAULT false NOT NULL,
  "public" BOOLEAN DEFAULT false NOT NULL
);

create table "backups" (
  "id" BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  "filename" VARCHAR NOT NULL,
  "created_at" TIMESTAMP NOT NULL,
  "finished_at" TIMESTAMP,
  "user_id" BIGINT NOT NULL,
  "conn_id" BIGINT NOT NULL,
  "db" VARCHAR NOT NULL
);

create table "invites" (
  "id" BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  "receiver_email" VARCHAR NOT NULL,
  "secret" VARCHAR NOT NULL,
  "created_at" TIMESTAMP NOT NULL,
  "user_id" BIGINT NOT NULL
);

create table "licenses" (
  "id" BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  "title" VARCHAR NOT NULL,
  "license" VARCHAR NOT NULL,
  "user_count" INTEGER NOT NULL,
  "app_type" INTEGER NOT NULL,
  "is_active" BOOLEAN NOT NULL,
  "token" VARCHAR NOT NULL,
  "license_type" INTEGER NOT NULL,
  "created_at" TIMESTAMP NOT NULL,
  "expires_at" TIMESTAMP
);

# --- !Downs

drop table "licenses";
drop table "invites";
drop table "backups";
drop table "charts";
drop table "queries";
drop table "connections";
drop table "users";
